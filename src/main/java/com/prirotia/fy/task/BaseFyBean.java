package com.prirotia.fy.task;

import com.prirotia.fy.bean.FyConfig;

/**
 * 封装字段
 */
public class BaseFyBean {
    /**
     * 模型配置文件
     */
    protected FyConfig fyConfig;

    /**
     * 密钥
     */
    protected final String tokenSecretKey = "YOUR_TOKEN_SECRET_KEY";

    /**
     * 基础域名
     */
    protected final String baseUrl = "translator.example";


}
