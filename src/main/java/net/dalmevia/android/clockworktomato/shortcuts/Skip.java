package net.dalmevia.android.clockworktomato.shortcuts;

import android.os.Bundle;

public class Skip extends CommandActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is a hidden task (= no user interface whatsoever)
		super.onCreate(savedInstanceState);
		// Command 2 (0 + 2) skips the current timer, only if one is running.
		this.respondToCommand(0 + 2);
		this.finish();
	}
}
