/*
 * Echoes, for a POST to /user, the thread's current WebUser, the current AoneWebUser and the
 * operator fields bound from the request body, each joined into one slash-separated string.
 */
package com.drararix.parsedemo.controller;

import com.drararix.commons.core.base.AbstractBase;
import com.drararix.commons.user.AoneWebUser;
import com.drararix.commons.user.WebUser;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** Answers what the call saw: the current WebUser, the AoneWebUser and the AbstractBase argument. */
@RestController
public class UserController {

    /**
     * Empty subclass, so every field the handler reports comes through the getters it inherits
     * from AbstractBase.
     */
    public static class Query extends AbstractBase {
    }

    @PostMapping("/user")
    public Map<String, Object> user(@RequestBody Query query) {
        // LinkedHashMap keeps the user, aone, arg order in the JSON answer.
        Map<String, Object> seen = new LinkedHashMap<>();
        WebUser user = WebUser.getCurrentUser();
        // A null current user gives a null entry instead of an exception; a null field inside a
        // present user is joined as the text "null".
        seen.put("user", user == null ? null : user.getCid() + "/" + user.getUid() + "/" + user.getEid() + "/"
                + user.getLanguage() + "/" + user.getTimeZone() + "/" + user.getRouteTag() + "/" + user.getName());
        AoneWebUser aone = AoneWebUser.getCurrentAoneUser();
        seen.put("aone", aone.getCid() + "/" + aone.getBid() + "/" + aone.getName());
        seen.put("arg", query.getCid() + "/" + query.getOperatorUid() + "/" + query.getOperatorEid() + "/"
                + query.getOperatorLanguage() + "/" + query.getOperatorTimeZone() + "/" + query.getOperator());
        return seen;
    }
}
