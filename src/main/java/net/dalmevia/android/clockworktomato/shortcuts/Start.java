package net.dalmevia.android.clockworktomato.shortcuts;

import android.os.Bundle;

public class Start extends CommandActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is a hidden task (= no user interface whatsoever)
		super.onCreate(savedInstanceState);
		// Command 1 (0 + 1) starts the timer, only when it is stopped.
		this.respondToCommand(0 + 1);
		this.finish();
	}
}
