/*
 * Pairs a result string with an IV string in a plain mutable holder; the constructor sets both,
 * and each field has its own getter and setter.
 */
package com.belnovio.encrypt;

public class AESObject {
    String result;
    String iv;

    public AESObject(String result, String iv) {
        this.result = result;
        this.iv = iv;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }
}
