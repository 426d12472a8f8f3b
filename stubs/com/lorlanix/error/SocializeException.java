/*
 * Stand-in for the social sign-in SDK's error type: sign-in is not rebuilt here.
 */
package com.lorlanix.error;

public class SocializeException extends Exception {
}
