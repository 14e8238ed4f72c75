package net.dalmevia.android.clockworktomato.shortcuts;

import android.os.Bundle;

public class ProfileB extends CommandActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is a hidden task (= no user interface whatsoever)
		super.onCreate(savedInstanceState);
		// Command 11 applies profile 2, only when premium is available.
		this.respondToCommand(11);
		this.finish();
	}
}
