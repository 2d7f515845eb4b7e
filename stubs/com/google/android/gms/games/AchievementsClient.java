// Stand-in for the achievements client: unlocks and increments are recorded in memory, and
// the achievements screen is an Intent for the service's own screen.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AchievementsClient {
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	// Ids unlocked, and steps added per achievement id.
	public static final Set<String> unlocked = new HashSet<>();
	public static final Map<String, Integer> steps = new HashMap<>();

	AchievementsClient() {
	}

	public void unlock(String id) {
		unlocked.add(id);
	}

	public void increment(String id, int numSteps) {
		steps.merge(id, numSteps, Integer::sum);
	}

	public Task<Intent> getAchievementsIntent() {
		return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS));
	}
}
