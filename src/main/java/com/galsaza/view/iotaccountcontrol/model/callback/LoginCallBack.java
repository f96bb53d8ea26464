package com.galsaza.view.iotaccountcontrol.model.callback;

/**
 * The IoT account server's answer to a login; on success its result holds the tokens.
 */
public class LoginCallBack extends NormalCallBack {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private String accessToken;
        private String refreshToken;

        public String getAccessToken() {
            return accessToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }
    }
}
