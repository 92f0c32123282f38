// Stand-in for Mojang authlib, which no registry serves: only what Mint uses. Not part of the mod.
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException(String message) {
        super(message);
    }
}
