package com.baidu.movie.moviepro;

/**
 * Keys for request signing (SignUtil.md5Sign); a request sends the index of the key it used.
 * The update server checks the signature with the same five keys.
 */
public class SignKeys {

    public static final String[] keys = {
            "SAbJF9AF0a2Ay2E2",
            "q6SmWOfa0FlWTn28",
            "qZburzl6POPgqTSE",
            "WgcLDxDRfetkW8FK",
            "AppEhwG8omeduHL4"
    };

}
