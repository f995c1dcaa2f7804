/*
 * Test web controller with three endpoints that all answer "ok": GET and POST /orders store what
 * RequestInfo.get() returns during the call in the static requestInfo field, so a test can read it
 * after the request. POST also binds the JSON body to OrderForm and calls OrderService.save.
 */
package com.drararix.logdemo.controller;

import com.drararix.commons.core.base.AbstractBase;
import com.drararix.commons.request.RequestInfo;
import com.drararix.logdemo.service.OrderService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OrderController {

    /** RequestInfo as the last call saw it (ClearFilter empties it after the request). */
    public static volatile String requestInfo;

    @Autowired
    private OrderService orderService;

    public static class OrderForm extends AbstractBase {
        /**
         * A public field, so Jackson binds "name" from the request body without a setter.
         */
        public String name;
    }

    @GetMapping("/orders")
    public String list(String status) {
        requestInfo = RequestInfo.get();
        return "ok";
    }

    @PostMapping("/orders")
    public String save(@RequestBody OrderForm form) {
        requestInfo = RequestInfo.get();
        orderService.save();
        return "ok";
    }

    @GetMapping("/secret")
    public String secret() {
        return "ok";
    }
}
