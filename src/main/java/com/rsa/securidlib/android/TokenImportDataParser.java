package com.rsa.securidlib.android;

import android.net.Uri;

/**
 * Reads CTKIP and CTF fields by appending the query to a com.rsa.securid URI so that Uri can parse
 * its parameters.
 */
public class TokenImportDataParser
{
    public static final String HTTPS = "https";
    public static final String HTTP = "http";

    public static final String UTF8 = "UTF-8";

    // used for KIP
    public static final String CTKIP_SCHEME_PARAM_NAME = "scheme";
    public static final String CTKIP_URL_PARAM_NAME = "url";
    public static final String CTKIP_ACTCODE_PARAM_NAME = "activationCode";

    public static final String HTTP_SCHEME = HTTP + ":";
    public static final String HTTPS_SCHEME = HTTPS + ":";

    public static final String CTF_PARAM_NAME = "ctfData";

    private TokenImportDataParser()
    {
    }

    /**
     * Returns the url from the URI query portion
     *
     * @param query
     *            - the query portion of the URI
     * @return the decoded url, or an empty string if not found or invalid
     */
    protected static String getUrlFromQuery( String query )
    {
        return extractCtkipField( query, 1 );
    }

    /**
     * Returns the scheme from the URI query portion
     *
     * @param query
     *            - the query portion of the URI
     * @return the scheme in the query portion, or an empty string if not found
     */
    protected static String getSchemeFromQuery( String query )
    {
        return extractCtkipField( query, 0 );
    }

    /**
     * The full ctkip url is the scheme:url.
     *
     * @param query
     *            - the query URI string
     * @return the full decoded ctkip url; an empty string if no url was
     *         specified
     */
    public static String getCktipUrlFromQuery( String query )
    {
        String url = getUrlFromQuery( query );
        String scheme = getSchemeFromQuery( query );
        if( !url.toLowerCase().startsWith( HTTP_SCHEME ) && !url.toLowerCase().startsWith( HTTPS_SCHEME ) && (scheme.toLowerCase().equals( HTTP ) || scheme.toLowerCase().equals( HTTPS )) )
            url = scheme + "://" + url;
        return url;
    }

    /**
     * 
     * Returns the activation code from the URI query portion, will return an empty string if not present
     * @param query  - the query URI string
     * @return the full decoded activation code from the query portion; an empty string if no activation code is present
     */
    public static String getCtkipActCodeDataFromQuery( String query )
    {
        String code = extractCtkipField( query, 2 );
        return code;
    }

    /**
     * Extracts the specified CTKIP field from the query portion of a URI.
     * Spaces in the query are encoded as %20 before parsing.
     *
     * @param query
     *            The query portion of a URI
     * @param paramIndex
     *            0 for the scheme, 1 for the url, 2 for the activation code
     * @return the decoded field value (the activation code is trimmed), or an
     *         empty string if not found or invalid URI
     */
    private static String extractCtkipField( String query, int paramIndex )
    {
        String url = "";
        String scheme = "";
        String certData = "";

        try
        {
            // Spaces are escaped so Uri can parse the query, and getQueryParameter decodes them
            // back. A null query throws here, is caught below, and every field then stays "".
            String sFullUriString = "com.rsa.securid://ctkip?" + query.replace( " ", "%20" );

            Uri uri = Uri.parse( sFullUriString );

            String sUrl = uri.getQueryParameter( CTKIP_URL_PARAM_NAME );
            String sScheme = uri.getQueryParameter( CTKIP_SCHEME_PARAM_NAME );
            String sCertData = uri.getQueryParameter( CTKIP_ACTCODE_PARAM_NAME );

            // empty strings if they are null
            sScheme = sScheme != null ? sScheme : "";
            sUrl = sUrl != null ? sUrl : "";
            sCertData = sCertData != null ? sCertData : "";

            scheme = sScheme;
            url = sUrl;

            try
            {
                // Only the activation code is trimmed. The scheme and url keep any surrounding
                // whitespace.
                certData = sCertData.trim();
            }
            catch( Exception ex )
            {
            }
        }
        catch( Exception ex )
        {
            // catches java.lang.NullPointer
        }
        String param = "";
        // Any index other than 0, 1 or 2 returns "".
        switch( paramIndex )
        {
            case 0:
                param = scheme;
                break;
            case 1:
                param = url;
                break;
            case 2:
                param = certData;
                break;
            default:

        }

        return param;
    }//end method

    public static String getCtfDataFromQuery( String query )
    {
        String ctfData = "";

        try
        {
            // Unlike the CTKIP fields, spaces are not escaped here.
            String ctfUrl = "com.rsa.securid://ctf?" + query;
            Uri uri = Uri.parse( ctfUrl );
            String queryParameter = uri.getQueryParameter( CTF_PARAM_NAME );

            /* Uri ignores invalid queries, and just returns null */
            if( queryParameter != null )
            {
                // A ctfData parameter that is present but empty also yields "", the same result as
                // an absent one.
                ctfData = queryParameter;
            }
        }
        catch( Exception e )
        {
        }

        return ctfData;
    }//end method

}//end class
