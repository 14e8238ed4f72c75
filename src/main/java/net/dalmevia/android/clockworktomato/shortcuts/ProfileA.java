package net.dalmevia.android.clockworktomato.shortcuts;

import android.os.Bundle;

public class ProfileA extends CommandActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is a hidden task (= no user interface whatsoever)
		super.onCreate(savedInstanceState);
		// Command 10 applies profile 1, only when premium is available.
		this.respondToCommand(10);
		this.finish();
	}
}
