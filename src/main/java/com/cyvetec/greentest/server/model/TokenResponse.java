/*
 * Token reply with its expiry and a UUID.
 */
package com.cyvetec.greentest.server.model;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {
    /**
     * Gson reads either key and writes token.
     */
    @SerializedName(value="token", alternate={"tocken"})
    public String token;
    public long expiresDate;
    public String UUID;
}
