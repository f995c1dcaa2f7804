/*
 * Order service stub: save does nothing, and fail always throws IllegalStateException.
 */
package com.drararix.logdemo.service;

import org.springframework.stereotype.Service;

@Service
public class OrderService {

    public void save() {
    }

    public void fail() {
        throw new IllegalStateException("no stock");
    }
}
