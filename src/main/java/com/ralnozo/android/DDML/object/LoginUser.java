package com.ralnozo.android.DDML.object;

/**
 * The signed-in member, kept as Gson JSON in the "loginUser" preference. Token holds the IV text
 * followed by the AES text of the server's token.
 */
public class LoginUser {
    private String UserId;
    private String UserName;
    /**
     * The first 24 characters are the IV text, which is 16 bytes in Base64. The rest is the cipher
     * text.
     */
    private String Token;
    private String ExpiryDateTime;
    /**
     * This is a primitive, so stored JSON without this key reads back as 0, which is none of the
     * listed types.
     */
    private int LoginType;

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String UserId) {
        this.UserId = UserId;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String Token) {
        this.Token = Token;
    }

    public String getExpiryDateTime() {
        return ExpiryDateTime;
    }

    public void setExpiryDateTime(String ExpiryDateTime) {
        this.ExpiryDateTime = ExpiryDateTime;
    }

    /** 1 e-mail, 2 Facebook, 3 Weibo. */
    public void setLoginType(int LoginType) {
        this.LoginType = LoginType;
    }
}
