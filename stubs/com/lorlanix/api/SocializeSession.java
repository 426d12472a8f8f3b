/*
 * Stand-in for the social sign-in SDK's session: sign-in is not rebuilt here.
 */
package com.lorlanix.api;

public interface SocializeSession {
}
