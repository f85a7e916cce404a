package com.torrotro.xlrelease.customscripts;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The task types that custom scripts define: the concrete types below PythonScript in the type registry.
 */
@Component
public class ScriptTypes {

    /** The type a custom script task gets when the type of its script is gone. */
    public static final Set<Type> UNKNOWN_TYPES = Collections.singleton(CustomScriptTask.UNKNOWN_TYPE);

    public List<Type> getPythonScriptTypes() {
        return DescriptorRegistry.getSubtypes(Type.valueOf(PythonScript.class)).stream()
                .filter(type -> !type.getDescriptor().isVirtual() && !UNKNOWN_TYPES.contains(type))
                .collect(Collectors.toList());
    }
}
