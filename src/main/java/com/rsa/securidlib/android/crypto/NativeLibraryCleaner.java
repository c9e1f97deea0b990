/*
 * Deletes FIPS module files found in the app's private files directory. The FipsCryptoProvider
 * constructor calls it before the module is loaded from the raw resource.
 */
package com.rsa.securidlib.android.crypto;

import android.content.Context;

import java.io.File;

public final class NativeLibraryCleaner
{
    private static final String libraryClassName = "com.rsa.securidlib.android.f.a";

    private static final String[] nativeLibraries = new String[]{ 
        "libccme_asym.so",
        "libccme_aux_entropy.so", 
        "libccme_base.so",
        "libccme_base_non_fips.so",
        "libccme_ecc.so", 
        "libccme_ecc_accel_fips.so",
        "libccme_ecc_accel_non_fips.so", 
        "libccme_ecc_non_fips.so", 
        "libccme_ecdrbg.so",
        "libccme_error_info.so", 
        "libcryptocme.so", 
        "libncm.so", 
        "libncm_fips140.so" 
        };
        
    /**
     * Only these names, plus libcryptocme.sig, are deleted by clearNativeLibraries.
     */
    private static final String[] fipsLibraries = new String[]{
        "libccme_asym.so",
        "libccme_base.so",
        "libcryptocme.so", 
        "libncm_fips140.so", 
        "jcmandroidfips.jar",
        "jcmandroidfips.dex"
        };

    private NativeLibraryCleaner()//防止实例化
    {
    }

    /**
     * 删除应用files目录中的FIPS库文件以及libcryptocme.sig
     */
    public static void clearNativeLibraries(Context context)
    {
        for( String nativeLibraryName : fipsLibraries )
            deleteLibrary(context, nativeLibraryName);
        deleteLibrary(context, "libcryptocme.sig");
    }

    private static boolean deleteLibrary( Context context, String fileName )
    {
        // Names are resolved against Context.getFilesDir, and a file that is not there is skipped.
        // A true result means only that the file existed, not that delete succeeded.
        File nativeLibrary = new File( context.getFilesDir().getAbsolutePath(), fileName );
        if( nativeLibrary.exists() )
        {
            nativeLibrary.delete();
            return true;
        }
        else
        {
            return false;
        }
    }
}
