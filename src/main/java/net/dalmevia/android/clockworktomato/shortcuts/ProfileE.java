package net.dalmevia.android.clockworktomato.shortcuts;

import android.os.Bundle;

public class ProfileE extends CommandActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is a hidden task (= no user interface whatsoever)
		super.onCreate(savedInstanceState);
		// Command 14 applies profile 5, only when premium is available.
		this.respondToCommand(14);
		this.finish();
	}
}
