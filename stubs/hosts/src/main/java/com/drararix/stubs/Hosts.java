package com.drararix.stubs;

/**
 * Stand-in launcher: starts every stand-in server of stubs/hosts on loopback ports.
 */
public class Hosts {

    public static void main(String[] args) throws Exception {
    }
}
