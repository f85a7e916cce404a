/*
 * Keeps one State per execution id in a map so an abort can reach the script running under that
 * id. Callers move an id through register (optionally after preregister), start, end, and then
 * reset or unregister. Each step checks the current ScriptState with Guava's checkState and throws
 * IllegalStateException when called out of order. An abort on a running script interrupts the
 * thread that called start; on a script that is not running, it sets a flag that makes the next
 * start or reset throw InterruptedException. Every public method is synchronized on this
 * component, which guards the map and every State it holds.
 */
package com.torrotro.xlrelease.script;

import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkState;

@Component
public class ScriptLifeCycle {

    private static final Logger logger = LoggerFactory.getLogger(ScriptLifeCycle.class);

    /**
     * Shared by all public methods and only touched under this object's lock.
     */
    private Map<String, State> executionStates = Maps.newHashMap();

    /**
     * Unknown ids are ignored, so an abort for an execution that is not yet registered or
     * preregistered is lost rather than remembered.
     */
    public synchronized void tryAborting(String executionId) {
        if (executionStates.containsKey(executionId)) {
            executionStates.get(executionId).tryInterrupting();
        }
    }

    /**
     * Reserves an id before register; a second preregister of the same id throws.
     */
    public synchronized void preregister(String executionId) {
        logger.trace("PREREGISTER {}", executionId);
        checkState(executionId != null, "executionId cannot be null");
        checkState(!executionStates.containsKey(executionId), "Expected executionId: '%s' to be unregistered", executionId);
        executionStates.put(executionId, State.preregistered());
    }

    public synchronized void register(String executionId) {
        logger.trace("REGISTER {}", executionId);
        checkState(executionId != null, "executionId cannot be null");
        // Allows either a fresh id or one left PREREGISTERED; an entry that is REGISTERED, STARTED
        // or DONE throws.
        checkState(!executionStates.containsKey(executionId) || executionStates.get(executionId).scriptState == ScriptState.PREREGISTERED, "Expected executionId: '%s' to be unregistered", executionId);
        State preregistered = executionStates.get(executionId);
        if (preregistered != null) {
            preregistered.register(executionId);
        } else {
            executionStates.put(executionId, new State());
        }
    }

    /**
     * Throws InterruptedException instead of starting when an abort arrived earlier; the entry
     * stays REGISTERED with its flag cleared, so a later start can succeed.
     */
    public synchronized void start(String executionId) throws InterruptedException {
        checkState(executionStates.containsKey(executionId), "Expected executionId: '" + executionId + "' to be registered");
        executionStates.get(executionId).begin(executionId);
    }

    public synchronized void reset(String executionId) throws InterruptedException {
        checkState(executionStates.containsKey(executionId), "Expected executionId: '" + executionId + "' to be registered");
        ScriptState scriptState = executionStates.get(executionId).scriptState;
        checkState(scriptState == ScriptState.REGISTERED || scriptState == ScriptState.DONE, "Expected executionId: '" + executionId + "' to be registered or done");
        executionStates.get(executionId).reset(executionId);
    }

    public synchronized void end(String executionId) {
        checkState(executionStates.containsKey(executionId), "Expected executionId: '" + executionId + "' to be registered");
        executionStates.get(executionId).end(executionId);
    }

    /**
     * Refuses to drop a STARTED or PREREGISTERED entry, so a running script cannot lose its abort
     * target.
     */
    public synchronized void unregister(String executionId) {
        checkState(executionStates.containsKey(executionId), "Expected executionId: '" + executionId + "' to be registered");
        ScriptState scriptState = executionStates.get(executionId).scriptState;
        checkState(scriptState == ScriptState.REGISTERED || scriptState == ScriptState.DONE, "Expected executionId: '" + executionId + "' to be registered or done");
        executionStates.remove(executionId);
    }

    public synchronized boolean isRegistered(String executionId) {
        return executionStates.containsKey(executionId);
    }

    enum ScriptState {
        REGISTERED,
        STARTED,
        DONE,
        PREREGISTERED
    }

    static class State {
        private ScriptState scriptState = ScriptState.REGISTERED;
        /**
         * Set by any abort, and cleared only when begin or reset throws on it.
         */
        private boolean interruptionRequested = false;
        /**
         * Thread that called begin; end does not clear it.
         */
        private Thread thread = null;

        public static State preregistered() {
            State state = new State();
            state.scriptState = ScriptState.PREREGISTERED;
            return state;
        }

        /**
         * The flag stays true after interrupting a started thread, so a later reset of this entry
         * throws InterruptedException.
         */
        public void tryInterrupting() {
            interruptionRequested = true;
            if (scriptState == ScriptState.STARTED) {
                thread.interrupt();
            }
        }

        public void register(String executionId) {
            checkState(scriptState == ScriptState.PREREGISTERED, "Expected executionId: '%s' to be preregistered", executionId);
            scriptState = ScriptState.REGISTERED;
        }

        public void begin(String executionId) throws InterruptedException {
            checkState(scriptState == ScriptState.REGISTERED, "Expected executionId: '" + executionId + "' to be registered");
            if (interruptionRequested) {
                interruptionRequested = false;
                throw new InterruptedException();
            } else {
                scriptState = ScriptState.STARTED;
                thread = Thread.currentThread();
            }
        }

        public void reset(String executionId) throws InterruptedException {
            checkState(scriptState == ScriptState.REGISTERED || scriptState == ScriptState.DONE, "Expected executionId: '" + executionId + "' to be registered or done");
            if (interruptionRequested) {
                interruptionRequested = false;
                throw new InterruptedException();
            } else {
                scriptState = ScriptState.REGISTERED;
            }
        }

        public void end(String executionId) {
            checkState(scriptState == ScriptState.STARTED, "Expected executionId: '" + executionId + "' to be started");
            scriptState = ScriptState.DONE;
            // Clears the calling thread's interrupted status so an interrupt from tryInterrupting
            // does not carry over into whatever that thread runs next.
            Thread.interrupted();
        }
    }

}
