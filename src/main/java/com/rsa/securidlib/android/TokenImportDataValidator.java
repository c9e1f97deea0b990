package com.rsa.securidlib.android;

import android.net.Uri;

import com.rsa.securidlib.ctf.DebugLog;
import com.rsa.securidlib.ctf.CtfVersionDetector;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Static checks that decide whether an incoming URI or query holds CTKIP or CTF import data.
 */
public class TokenImportDataValidator
{
    public static final String SCHEME_SECURID = "com.rsa.securid";
    public static final String SCHEME_HTTP = TokenImportDataParser.HTTP;

    public static final String HTTP_PREFIX_SINGLESLASH = TokenImportDataParser.HTTP_SCHEME + "/";

    public static final String HTTPS_PREFIX_SINGLESLASH = TokenImportDataParser.HTTPS_SCHEME + "/";

    public static final String SCHEME_HTTP_AUTHORITY = "tokenvendor.example";
    public static final String SCHEME_HTTP_CTF_PATH = "/android/token/ctf";
    public static final String SCHEME_HTTP_CTKIP_PATH = "/android/token/ctkip";

    public static final String SCHEME_SECURID_CTKIP_AUTHORITY = "ctkip";
    public static final String LOCALHOST_AUTHORITY = "127.0.0.1";
    public static final String LOCALHOST_CTKIP_PATH = "/securid/ctkip";

    public static final String SCHEME_SECURID_CTF_AUTHORITY = "ctf";
    public static final String LOCALHOST_CTF_PATH = "/securid/ctf";

    private TokenImportDataValidator()
    {
    }

    /**
     * Indicates whether the given URI uses either the com.rsa.securid scheme or the http scheme.
     *
     * @param uri
     *            - the uri to validate
     * @return true if the uri uses the com.rsa.securid scheme or the http scheme
     *         false otherwise
     */
    private static boolean isSecuridOrHttpScheme( URI uri )
    {
        // Only com.rsa.securid and http pass, compared ignoring case. A null URI or a null scheme
        // gives false.
        boolean isSecurid = false;

        if( uri != null )
        {
            String scheme = uri.getScheme();

            if( scheme != null )
            {
                if( scheme.equalsIgnoreCase( SCHEME_SECURID ) || scheme.equalsIgnoreCase( SCHEME_HTTP ) )
                {
                    isSecurid = true;
                }
            }
        }

        return isSecurid;
    }

    /**
     * Indicates whether the given URI is an unsupported legacy http URL with the
     * legacy authority and the path /android/token/ctf or /android/token/ctkip
     *
     * @param uri the URL to check
     *
     * @return true if the uri is deemed an unsupported legacy url
     */
    public static boolean isUnsupportedLegacyUrl( URI uri )
    {
        // Scheme, authority and path must all match, ignoring case. Any null part gives false. The
        // path must match exactly, so a trailing slash does not match.
        boolean unsupported = false;

        if( uri != null )
        {
            // check for http (ignoring case)
            String scheme = uri.getScheme();

            if( scheme != null )
            {
                if( scheme.equalsIgnoreCase( SCHEME_HTTP ) )
                {
                    // check for the legacy authority (ignoring case)
                    String authority = uri.getAuthority();
                    if( authority != null )
                    {
                        if( authority.equalsIgnoreCase( SCHEME_HTTP_AUTHORITY ) )
                        {
                            // check for /android/token/ctf or /android/token/ctkip (ignoring case)
                            String path = uri.getPath();

                            if( path != null )
                            {
                                if( path.equalsIgnoreCase( SCHEME_HTTP_CTF_PATH ) || path.equalsIgnoreCase( SCHEME_HTTP_CTKIP_PATH ) )
                                {
                                    unsupported = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return unsupported;
    }

    /**
     * Indicates whether the given URI is a CTKIP uri. Both "com.rsa.securid://ctkip?" and
     * "http://127.0.0.1/securid/ctkip?" are considered CTKIP uris. The authority and scheme are compared
     * case -insensitively.
     * 
     * @param uri
     *            - the uri to validate
     * 
     * @return false if uri is not a CTKIP uri, true otherwise
     */
    static boolean isCtkipUri( URI uri )
    {
        boolean isCtkip = false;

        if( isSecuridOrHttpScheme( uri ) )
        {
            // check for com.rsa.securid://ctkip? or com.rsa.securid://127.0.0.1/securid/ctkip? (ignoring case)
            String authority = uri.getAuthority();
            String path = uri.getPath();

            if( authority != null )
            {
                if( authority.equalsIgnoreCase( SCHEME_SECURID_CTKIP_AUTHORITY ) || ( path != null && authority.equalsIgnoreCase( LOCALHOST_AUTHORITY ) && path.equalsIgnoreCase( LOCALHOST_CTKIP_PATH ) ) )
                {
                    // must also have at least one query param
                    String query = uri.getQuery();

                    // Only the presence of a query is checked here. isValidCtkipQuery validates
                    // its contents.
                    if( query != null )
                    {
                        isCtkip = true;
                    }
                }
            }
        }

        return isCtkip;
    }

    /**
     * Detects if the given string "looks" like a CTKIP configuration string
     *
     * @param query
     *            - the query portion of the URI to validate
     * @return false, if there is no URL specified
     * @return false, if a scheme is specified and it is not http or https (ignoring case)
     * @return false, if a scheme is specified and the url begins with http: or https: (ignoring case)
     * @return false, if the url specified is longer than 1024 characters
     * @return false, if the url specified is not a valid http or https url
     * @return false, if the activation code is longer than 40 characters
     * @return true, otherwise
     */
    public static boolean isValidCtkipQuery( String query )
    {
        boolean isValid = false;

        // A query ending in "&" is rejected outright. The url parameter must be present, but it
        // may still be empty at this point.
        if( query != null && query.length() != 0 && ( query.endsWith( "&" ) == false ) && ( hasCtkipField( query, false ) == true ) )
        {
            String scheme = TokenImportDataParser.getSchemeFromQuery( query );
            String url = TokenImportDataParser.getUrlFromQuery( query );
            String certData = TokenImportDataParser.getCtkipActCodeDataFromQuery( query );
            String fullUrl = TokenImportDataParser.getCktipUrlFromQuery( query );
            boolean hasError = false;

            if( hasCtkipField( query, true ) == true )
            {
                // scheme should be TokenImportDataParser.HTTP or TokenImportDataParser.HTTPS
                if( !scheme.toLowerCase().equals( TokenImportDataParser.HTTP ) && !scheme.toLowerCase().equals( TokenImportDataParser.HTTPS ) )
                {
                    hasError = true;
                }
                // with a scheme given, the url must not carry one as well
                else if( url.toLowerCase().startsWith( TokenImportDataParser.HTTP_SCHEME ) || url.toLowerCase().startsWith( TokenImportDataParser.HTTPS_SCHEME ) )
                {
                    hasError = true;
                }
            }

            if( hasError == false )
            {
                if( ( url.length() > 0 ) && ( url.length() <= 1024 ) )
                {
                    if( ( fullUrl.toLowerCase().startsWith( "http://" ) || fullUrl.toLowerCase().startsWith( "https://" ) || fullUrl.toLowerCase().startsWith( HTTPS_PREFIX_SINGLESLASH ) || fullUrl.toLowerCase().startsWith( HTTP_PREFIX_SINGLESLASH ) ) && !( fullUrl.toLowerCase().equals( "http://" ) || fullUrl.toLowerCase().equals( "https://" ) || fullUrl.toLowerCase().equals( HTTPS_PREFIX_SINGLESLASH ) || fullUrl.toLowerCase().equals( HTTP_PREFIX_SINGLESLASH ) ) )
                    {
                        try
                        {
                            new URL( fullUrl );
                            isValid = true;
                        }
                        catch( MalformedURLException e )
                        {
                            // cannot make a URL out of the specified url
                        }

                        // The 40-character limit applies after trimming. An absent activation code
                        // is "" and passes.
                        if( isValid && ( certData.length() > 40 ) )
                        {
                            isValid = false;
                        }
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * Detects if the given string "looks" like a CTF configuration string.
     *
     * @param query the query portion of the URI to validate
     * @return false, if query is null or ends with "&amp;"
     * @return false, if query does not include a ctfData parameter
     * @return false, if the CTF version cannot be detected
     * @return false, if a version 2 CTF is not exactly 81 digits
     * @return true,  otherwise
     */
    public static boolean isValidCtfQuery( String query )
    {
        boolean isValid = false;

        // An empty query fails here because it has no ctfData parameter.
        if( query != null && ( query.endsWith( "&" ) == false ) && ( hasCtfData( query ) == true ) )
        {
            String ctfData = TokenImportDataParser.getCtfDataFromQuery( query );

            DebugLog.getInstance().label = "";
            DebugLog.getInstance();
            int ctfVer;
            try
            {
                // Data whose version the detector cannot classify makes the query invalid.
                ctfVer = CtfVersionDetector.detectVersion( ctfData );
            }
            catch( InvalidCtfFormatException e )
            {
                return isValid;
            }

            DebugLog.getInstance();
            // Only version 2 has further constraints. Any other detected version is accepted as
            // is.
            if( ctfVer == 2 )
            {
                // CTFv2 constraints
                if( ctfData.length() != 81 )
                {
                    return isValid;
                }

                // The length is already known to be 81, so this loop covers every character.
                // Character.isDigit also accepts non-ASCII Unicode digits.
                for( int i = 0; i < 81; i++ )
                {
                    char c = ctfData.charAt( i );
                    if( !Character.isDigit( c ) )
                    {
                        return isValid;
                    }
                }
            }

            isValid = true;
        }

        return isValid;
    }

    /**
     * Detects if the given string contains a ctfData parameter
     *
     * @param query - the query portion of the URI to validate
     * @return true,  if query is not null, and there is a ctfdata parameter
     * @return false, otherwise
     */
    private static boolean hasCtfData( String query )
    {
        boolean hasCtfData = false;

        if( query != null )
        {
            try
            {
                String ctfUrl = "com.rsa.securid://ctf?" + query;
                Uri uri = Uri.parse( ctfUrl );
                String ctfData = uri.getQueryParameter( TokenImportDataParser.CTF_PARAM_NAME );

                if( ctfData != null )
                {
                    hasCtfData = true;
                }
            }
            catch( Exception e )
            { }
        }

        return hasCtfData;
    }

    /**
     * Detects if the given string contains a scheme or url parameter
     *
     * @param query - the query portion of the URI to validate
     * @param requestScheme - true returns scheme check, false returns url check
     * @return true,  if query is not null, and there is the requested parameter
     * @return false, otherwise
     */
    private static boolean hasCtkipField( String query, boolean requestScheme )
    {
        boolean hasScheme = false;
        boolean hasUrl = false;

        if( query != null )
        {
            try
            {
                // Escapes spaces the same way as TokenImportDataParser, so both agree on which
                // parameters exist.
                String sFullUriString = "com.rsa.securid://ctkip?" + query.replace( " ", "%20" );
                Uri uri = Uri.parse( sFullUriString );
                String url = uri.getQueryParameter( TokenImportDataParser.CTKIP_URL_PARAM_NAME );
                String scheme = uri.getQueryParameter( TokenImportDataParser.CTKIP_SCHEME_PARAM_NAME );
                uri.getQueryParameter( TokenImportDataParser.CTKIP_ACTCODE_PARAM_NAME );

                if( url != null )
                {
                    hasUrl = true;
                }

                if( scheme != null )
                {
                    hasScheme = true;
                }
            }
            catch( Exception e )
            { }
        }

        // A parameter that is present with an empty value still counts as present.
        if( requestScheme == true )
        {
            return hasScheme;
        }
        else
        {
            return hasUrl;
        }

    }

    /**
     * Indicates whether the given URI is a CTF uri. Both "com.rsa.securid://ctf?" and
     * "http://127.0.0.1/securid/ctf?" are considered CTF uris. The authority and scheme are compared case-insensitively.
     * 
     * @param uri
     *            - the uri to validate
     * 
     * @return false if uri is not a CTF uri, true otherwise
     */
    static boolean isCtfUri( URI uri )
    {
        boolean isCtf = false;

        if( isSecuridOrHttpScheme( uri ) )
        {
            // check for com.rsa.securid://ctf? or com.rsa.securid://127.0.0.1/securid/ctf? (ignoring case)
            String path = uri.getPath();
            String authority = uri.getAuthority();

            if( authority != null )
            {
                // Same rule as isCtkipUri, using the "ctf" authority and the /securid/ctf path.
                if( authority.equalsIgnoreCase( SCHEME_SECURID_CTF_AUTHORITY ) || ( path != null && authority.equalsIgnoreCase( LOCALHOST_AUTHORITY ) && path.equalsIgnoreCase( LOCALHOST_CTF_PATH ) ) )
                {
                    // must also have at least one query param
                    String query = uri.getQuery();

                    if( query != null )
                    {
                        isCtf = true;
                    }
                }
            }
        }

        return isCtf;
    }
}
