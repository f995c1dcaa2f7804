package com.drararix.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.zxp.esclientrhl.annotation.EnableESTools;

import encrypt.service.impl.EncryptSupport;

/**
 * The start: a user's application with every part of the build. {@code @EnableESTools} turns on the
 * search client, as an application of the real client does (here the stubs/esclient stand-in).
 */
@SpringBootApplication
@EnableESTools
public class ExampleApplication {

    public static void main(String[] args) {
        EncryptSupport.setUrl("http://127.0.0.1:18081/key");
        SpringApplication.run(ExampleApplication.class, args);
    }
}
