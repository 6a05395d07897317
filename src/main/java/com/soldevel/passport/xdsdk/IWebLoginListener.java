package com.soldevel.passport.xdsdk;

/**
 * The sign-ins a web login page asks for (comet://sdk_web_login?type=...).
 */
public interface IWebLoginListener {
    void facebookLogin();

    void googleLogin();

    void twitterLogin();

    void cellphone(String phone, String captcha);

    void tokenLogin(int userId, String token);

    void userLogin(String name, String pwd);

    void guestLogin();
}
