package net.dalmevia.android.clockworktomato.shortcuts;

import android.os.Bundle;

public class Abort extends CommandActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is a hidden task (= no user interface whatsoever)
		super.onCreate(savedInstanceState);
		// Command 3 (1 + 2) stops the timer, only if it is not already stopped.
		this.respondToCommand(1 + 2);
		this.finish();
	}
}
