package com.drararix.messagetest;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/** The application the test starts: the endpoint comes in through spring.factories. */
@SpringBootApplication
public class MessageTestApplication {
}
