package app.brand;

import static org.junit.Assert.assertTrue;

import app.start.AppRunner;
import app.start.SignedIn;
import com.dorderio.app.activity.main.SchedulePostActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** In a class of its own: run in ScheduleTest's JVM, what the scheduler left made its next user's My posts list nothing. */
@RunWith(AppRunner.class)
public class SchedulerWithoutDesignTest {

    /** My posts' "Schedule post" opens the scheduler without a design: it closes at once, and its close drops its
     *  Facebook callbacks, which needs the Facebook SDK started (nothing started it: the close threw). */
    @Test
    public void schedulerWithoutADesignCloses() {
        SignedIn.signUp("nodesign@example.com");
        ActivityController<SchedulePostActivity> schedule = Robolectric.buildActivity(SchedulePostActivity.class).setup();
        assertTrue(schedule.get().isFinishing());
        schedule.pause().stop().destroy();
    }
}
