/*
 * Common base for request bodies; subclasses supply buildBody.
 */
package com.dorrarex.SDK;

/**
 * 每个API的请求参数类的基类。
 */
abstract class BaseRequestBody implements RequestBody {


    public BaseRequestBody() {
    }


}
