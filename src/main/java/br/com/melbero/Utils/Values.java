/*
 * Market is an alias of STORE, so both read the same store name.
 */
package br.com.melbero.Utils;

/**
 * Store that this build is published in. Any value but "AMAZON" or "SAMSUNG" means Google Play.
 */
public interface Values {
	String STORE = "GOOGLE";
	String Market = STORE;
}
