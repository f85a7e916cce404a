// Stands in for the maker's library: turns a HOCON resource into a Spring property source of its flattened paths.
package com.torrotro.deployit.spring;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertySourceFactory;

public class HoconPropertySourceFactory implements PropertySourceFactory {

    @Override
    public PropertySource<?> createPropertySource(String name, EncodedResource resource) throws IOException {
        Config config;
        try (Reader reader = new InputStreamReader(resource.getResource().getInputStream(), StandardCharsets.UTF_8)) {
            config = ConfigFactory.parseReader(reader).resolve();
        }
        Map<String, Object> values = new LinkedHashMap<>();
        config.entrySet().forEach(entry -> values.put(entry.getKey(), entry.getValue().unwrapped()));
        return new MapPropertySource(name != null ? name : resource.getResource().getDescription(), values);
    }
}
