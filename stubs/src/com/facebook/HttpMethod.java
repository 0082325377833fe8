// Stand-in for the Facebook SDK's HttpMethod: the Graph request methods the stand-in serves.
package com.facebook;

public enum HttpMethod {
    GET,
    DELETE
}
