/*
 * Login reply that adds separate metadata and user-class objects, both created up front.
 */
package com.obmemex.android.uhub.model;

public class UserSummaryResponse extends LoginResponse {
    public UserMetaData usermetadata = new UserMetaData();
    public Userclass userclass = new Userclass();
}
