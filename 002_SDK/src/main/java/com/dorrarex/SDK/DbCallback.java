package com.dorrarex.SDK;

/**
 * 数据库操作结果的回调
 */
public interface DbCallback {

    /**
     * 数据库操作成功，将返回结果
     * @param response
     */
    public void onResult(Object response);

    /**
     * 数据库操作失败，或其他失败原因，将返回相关的错误信息
     * @param error
     */
    public void onError(Error error);
}
