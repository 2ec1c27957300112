/*
 * Returns the given text unchanged, null included, as the service's only behaviour.
 */
package com.garvalor.xsecret.soap.example;

public class EchoImpl implements Echo {
    public String echo(String text) {
        return text;
    }
}
