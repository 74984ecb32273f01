/*
 * Checked exception with no state; the service loop treats it as failed authorization.
 */
package com.daltetro.storageview.vc;

public class AuthException extends Exception
{
}
