/*
 * Tests TasksViewConverter in both directions: from a TaskFullView back to a Task of the concrete
 * class its type string names, and from a task group to a full view listing its child tasks. The
 * user converter gets a resolver stub so that owner full names are predictable.
 */
package com.torrotro.xlrelease.views.converters;

import com.torrotro.xlrelease.PlanItems;
import com.torrotro.xlrelease.domain.ParallelGroup;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.service.UserInfoResolver;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.UserView;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TasksViewConverterTest {

    private TasksViewConverter converter;

    @Before
    public void setUp() {
        UserViewConverter userViewConverter = new UserViewConverter();
        // The resolver is built with null for both constructor arguments and only getFullNameOf is
        // overridden, so it returns "Full " plus the username; "carol" becomes "Full carol".
        userViewConverter.setUserInfoResolver(new UserInfoResolver(null, null) {
            @Override
            public String getFullNameOf(String username) {
                return "Full " + username;
            }
        });
        converter = new TasksViewConverter(userViewConverter);
    }

    @Test
    public void anUpdatedTaskComesBackAsATaskOfItsTypeWithTheFieldsOfTheView() {
        TaskFullView view = new TaskFullView();
        view.setId("Applications/Release1/Phase1/Task1");
        view.setType("xlrelease.ScriptTask");
        view.setTitle("Deploy");
        // The owner goes in as a UserView but is expected back on the task as the bare username
        // "bob".
        view.setOwner(new UserView("bob", null));
        view.setFlagStatus(FlagStatus.AT_RISK);
        view.setScript("print('hi')");
        view.getVariableMapping().put("title", "${name}");

        Task task = converter.toTask(view);

        // Comparing exact classes rather than using instanceof proves that the type string
        // "xlrelease.ScriptTask" chose ScriptTask itself, which the cast below then relies on.
        assertEquals(ScriptTask.class, task.getClass());
        assertEquals("Deploy", task.getTitle());
        assertEquals("bob", task.getOwner());
        assertEquals(FlagStatus.AT_RISK, task.getFlagStatus());
        assertEquals("print('hi')", ((ScriptTask) task).getScript());
        assertEquals("${name}", task.getVariableMapping().get("title"));
    }

    @Test
    public void aGroupIsShownWithItsTasksAndOwnersWithTheirFullNames() {
        Task unit = PlanItems.task(null, "Unit");
        unit.setOwner("carol");
        ParallelGroup group = PlanItems.withTasks(new ParallelGroup(), unit);

        TaskFullView view = converter.toFullView(group, Collections.emptyList());

        assertEquals("xlrelease.ParallelGroup", view.getType());
        assertEquals("Unit", view.getTasks().get(0).getTitle());
        // This full name can only come from the stub, which proves the converter resolves owners
        // through the UserViewConverter set up above.
        assertEquals("Full carol", view.getTasks().get(0).getOwner().getFullName());
    }
}
