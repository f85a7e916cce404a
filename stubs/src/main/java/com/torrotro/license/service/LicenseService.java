// Stands in for the maker's licence service: there is no key and no licence file, so it always refuses; its licence grants no users.
package com.torrotro.license.service;

import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;

import java.util.Collections;

import org.springframework.stereotype.Service;

@Service
public class LicenseService {

    private final License license = new License(new License.LicenseVersion("none"),
            Collections.singletonMap(LicenseProperty.MAX_NUMBER_OF_USERS, "0"));

    public License getLicense() {
        return license;
    }
}
