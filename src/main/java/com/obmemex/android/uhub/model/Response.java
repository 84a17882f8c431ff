/*
 * Base reply: each subclass starts with non-null session and action-result objects.
 */
package com.obmemex.android.uhub.model;

public class Response {
    public Session session = new Session();
    public ActionResult actionresult = new ActionResult();
}
