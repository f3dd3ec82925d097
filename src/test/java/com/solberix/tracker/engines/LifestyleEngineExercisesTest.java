package com.solberix.tracker.engines;

import com.solberix.tracker.StaticState;
import com.solberix.tracker.container.StandardExercise;
import com.solberix.tracker.utils.ExercisesSqliteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The standard exercises come from assets/exercises: the lifestyle engine imports exercises_list.json into
 * standard_exercises.db when exercises_list_info.json holds a newer version than the one imported.
 */
@RunWith(RobolectricTestRunner.class)
public class LifestyleEngineExercisesTest {

    /**
     * The singletons are cleared so that start() finds no imported version and imports as on a
     * first install.
     */
    @Before
    public void freshInstall() throws Exception {
        StaticState.clear(ExercisesSqliteHelper.class, "instance");
        StaticState.clear(LifestyleEngine.class, "instance");
    }

    private static StandardExercise named(ArrayList<StandardExercise> list, String name) {
        for (StandardExercise exercise : list) {
            if (exercise.getName().equals(name)) {
                return exercise;
            }
        }
        // Fails the test with the name that was looked for.
        throw new AssertionError(name + " not in the results");
    }

    @Test
    public void theBundledListIsImportedOnceAndItsExercisesAreFound() {
        LifestyleEngine.getInstance().start();

        StandardExercise running = named(StandardExercise.searchExerciseNamesWithSearchText("Run"), "Running, 6 mph (10 min/mile)");
        // The MET read from the imported row; the exercise job tests work their calories out from
        // it.
        assertEquals(9.8f, running.getMet(), 0.001f);
        named(StandardExercise.searchExerciseKeywordsWithSearchText("bike"), "Cycling, leisure (under 10 mph)");
        int imported = StandardExercise.getAllList().size();
        assertTrue(imported > 20);

        // the next start finds the imported version up to date and leaves the table as it is
        ExercisesSqliteHelper.getInstance().getDatabase().delete("exercises", "std_id=?", new String[]{"" + running.getStdId()});
        LifestyleEngine.getInstance().start();
        assertEquals(imported - 1, StandardExercise.getAllList().size());
    }
}
