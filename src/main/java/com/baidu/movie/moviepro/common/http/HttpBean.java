package com.baidu.movie.moviepro.common.http;

import java.io.Serializable;

/**
 * Base of the response entities that Gson fills; each subclass declares the fields of its
 * response.
 */
public class HttpBean implements Serializable {

    private static final long serialVersionUID = 3145219880473160231L;

}
