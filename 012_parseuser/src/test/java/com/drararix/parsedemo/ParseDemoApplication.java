package com.drararix.parsedemo;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/** A small application that takes commons-parseuser in through spring.factories. */
@SpringBootApplication
public class ParseDemoApplication {
}
