package com.garvalor.xsecret.soap.example;

import javax.jws.WebService;

// The example's one-method web service
@WebService
public interface Echo {
    /**
     * Each call passes through the interceptors that EchoExample attaches to the client and the
     * service.
     */
    String echo(String text);
}
