/*
 * Maps four screens to integer codes carried as intent extras; forIntentValue turns a code back
 * into its constant, or null.
 */
package zalronia.venom.fragments;

public enum FragmentIds {
	HOME(0), EQUALIZER(1), DELAY(2), CHANNEL(3);

	int value;
	
	FragmentIds(int intentExtraValue) {
		this.value = intentExtraValue;
	}
	
	public static FragmentIds forIntentValue(int value) {
		switch (value) {
			case 0: return HOME;
			case 1: return EQUALIZER;
			case 2: return DELAY;
			case 3: return CHANNEL;
			default: return null;
		}
	}
}
