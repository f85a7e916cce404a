/*
 * Turns usernames into UserView pairs of name and full name, looked up through a UserInfoResolver
 * injected by setter. The list and User variants both reuse the single-name conversion.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.UserView;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserViewConverter {
    private UserInfoResolver userInfoResolver;

    @Autowired
    public void setUserInfoResolver(UserInfoResolver userInfoResolver) {
        this.userInfoResolver = userInfoResolver;
    }

    /**
     * A null username or one containing variables yields a view with a null full name, and the
     * resolver is not called.
     */
    public UserView toUserView(String username) {
        String fullName = null;
        // don't try to resolve names for variables, which does not have names yet
        if (username != null && !VariableHelper.containsVariables(username)) {
            fullName = userInfoResolver.getFullNameOf(username);
        }
        return new UserView(username, fullName);
    }

    public List<UserView> toUserView(List<String> principals, Map<String, UserView> cache) {
        // The caller's map is filled as a side effect, so each distinct principal is resolved once
        // per map and duplicates share one view instance.
        return principals.stream().map(principal -> cache.computeIfAbsent(principal, this::toUserView)).collect(Collectors.toList());
    }

    public UserView toFullView(User user) {
        return toUserView(user.getName());
    }

}
