/*
 * Static helpers that read and rewrite a release template held as Jettison JSON. Tasks are
 * gathered depth-first from each phase's tasks array and from tasks arrays nested inside tasks. A
 * task's phase is found by searching that same tree for the identical object. A custom script task
 * whose script type is not registered can be turned into a plain manual task that keeps only the
 * properties the manual task type declares, and then flagged for attention.
 */
package com.torrotro.xlrelease.export;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import static com.google.common.collect.Lists.newArrayList;
import static com.google.common.collect.Sets.newHashSet;

public class TemplateJsonHelper {
    /**
     * These keys are kept on every reset task, even if the manual task descriptor does not list
     * them.
     */
    private static final Set<String> DEFAULT_PROPERTIES = Collections.unmodifiableSet(newHashSet("id", "type"));

    public static boolean isCustomScriptTask(JSONObject task) throws JSONException {
        // Compares the task's type string with the type name registered for CustomScriptTask.
        return task.getString("type").equals(Type.valueOf(CustomScriptTask.class).toString());
    }

    public static boolean typeNotFound(JSONObject pythonScript) throws JSONException {
        // True when the script object's type name is not registered in the type system.
        return !Type.valueOf(pythonScript.getString("type")).exists();
    }

    public static void resetToManualTask(JSONObject task) throws JSONException {
        Type manualTaskType = Type.valueOf(Task.class);
        task.put("type", manualTaskType.toString());

        Set<String> propertiesOnManualTask = newHashSet();
        for (PropertyDescriptor propertyDescriptor : manualTaskType.getDescriptor().getPropertyDescriptors()) {
            propertiesOnManualTask.add(propertyDescriptor.getName());
        }
        // All keys are collected before any removal, so the object is never modified while its key
        // iterator is in use.
        Set<String> propertiesOnUnknownTask = newHashSet();
        for (Iterator i = task.keys(); i.hasNext();) {
            propertiesOnUnknownTask.add((String) i.next());
        }
        for (String property : propertiesOnUnknownTask) {
            // A key survives only if the manual task type declares it or it is id or type. For
            // example, pythonScript is dropped unless the manual task type declares it.
            if(!(propertiesOnManualTask.contains(property) || DEFAULT_PROPERTIES.contains(property))) {
                task.remove(property);
            }
        }
    }

    public static void flagTask(JSONObject task, String warningMessage) throws JSONException {
        task.put("flagStatus", FlagStatus.ATTENTION_NEEDED);
        task.put("flagComment", warningMessage);
    }

    public static List<JSONObject> getTasksFromRelease(JSONObject releaseJson) throws JSONException {
        List<JSONObject> allTasks = newArrayList();
        // A release without a phases key yields an empty list rather than an exception.
        if (!releaseJson.has("phases")) {
            return allTasks;
        }
        JSONArray phases = releaseJson.getJSONArray("phases");
        for (int i = 0; i < phases.length(); i++) {
            JSONObject phaseJson = phases.getJSONObject(i);
            allTasks.addAll(getAllTasks(phaseJson));
        }
        return allTasks;
    }

    private static List<JSONObject> getAllTasks(JSONObject containerJson) throws JSONException {
        List<JSONObject> allTasks = newArrayList();
        if (!containerJson.has("tasks")) {
            return allTasks;
        }
        JSONArray tasks = containerJson.getJSONArray("tasks");
        for (int j = 0; j < tasks.length(); j++) {
            JSONObject taskJson = tasks.getJSONObject(j);
            // Each parent is added before its nested tasks, giving pre-order: a group G holding A
            // and B yields G, A, B.
            allTasks.add(taskJson);
            allTasks.addAll(getAllTasks(taskJson));
        }
        return allTasks;
    }

    public static JSONObject getPhase(JSONObject taskJson, JSONObject releaseJson) throws JSONException {
        if (!releaseJson.has("phases")) {
            // Returns null when there are no phases or when no phase contains the task.
            return null;
        }
        JSONArray phases = releaseJson.getJSONArray("phases");
        for (int i = 0; i < phases.length(); i++) {
            JSONObject phaseJson = phases.getJSONObject(i);
            if (containsTask(phaseJson, taskJson)) {
                return phaseJson;
            }
        }
        return null;
    }

    private static boolean containsTask(JSONObject containerJson, JSONObject taskToFind) throws JSONException {
        if (!containerJson.has("tasks")) {
            return false;
        }
        JSONArray tasks = containerJson.getJSONArray("tasks");
        for (int j = 0; j < tasks.length(); j++) {
            JSONObject taskJson = tasks.getJSONObject(j);
            // This is an identity comparison, so the task must be the very object taken from this
            // release JSON, for example via getTasksFromRelease. An equal copy is not found.
            if (taskToFind == taskJson) {
                return true;
            } else if (containsTask(taskJson, taskToFind)) {
                return true;
            }
        }
        return false;
    }
}
