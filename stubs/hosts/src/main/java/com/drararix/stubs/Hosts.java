package com.drararix.stubs;

/**
 * Stand-in launcher: starts every stand-in server of stubs/hosts on loopback ports.
 */
public class Hosts {

    public static void main(String[] args) throws Exception {
        KafkaBroker.start(9092);
        RocketMqBroker.start(9876, 10911);
        KeyService.start(18081);
        LicenseServer.start(18082);
        JobAdmin.start(18083);
        CanaryConfig.start(18084, System.getProperty("canary.cids", "1001:A,1002:B,1003:A"));
        TrackConfig.start(18085, System.getProperty("track.urls", "/info"));
    }
}
