/**
 * The game's texts, GameCanvas.texts[0] to [59], as MakeResources writes them into /m.
 * Screens 0 to 7 (52 to 59) are menu definitions: type/count/font/headline/item/.../ where a
 * type 4 text is wrapped to the screen: '|' breaks the line, '^' adds an empty row. Such a text
 * ends with a space, which the wrapping needs to find its last word, and never puts two of ' ',
 * '|' and '^' side by side.
 */
public class Texts
{
	static final String[] TEXTS = {
		// 0-9: messages in the stage
		"Waffe", "verstärkt!", "Rubin", "Smaragd", "Saphir", "Topas", "Amethyst", "gestohlen!",
		"Spiel vorbei", "Alle Edelsteine gefunden!",
		// 10-16: highscores and the name entry
		"Drache", "Ritter", "Magier", "Knappe", "Bauer", "Dein Name:", "Bestenliste",
		// 17-21: soft keys, options, extra life
		"Zurück", "Wählen", ": an", ": aus", "Extra-Leben!",
		// 22-35: the code challenge
		"Ein Siegel!", "Ein Zauber sperrt", "dir den Weg.", "Brich das Siegel!", "Tippe schnell", "diesen Code:",
		"Geschafft!", "Das Siegel", "ist gebrochen.", "Der Wächter ist", "geschwächt!",
		"Fehlgeschlagen!", "Das Siegel", "hält stand.",
		// 36-39: name entry keys, end title
		"OK", "Löschen", "Neuer Grad:", "Albtraum frei!",
		// 40-51: the stage result
		"Wertung", "Punkte", "Abschüsse", "", "Boni:", "Edelsteine", "Code", "Leben", "Treffer übrig", "", "Gesamt",
		"Weiter",
		// 52-59: screens 0 to 7
		"0/8/0/Hauptmenü/Neues Spiel/Fortsetzen/Bestenliste/Optionen/Hilfe/Info/Beenden/",
		"1/5/0/Optionen/Ton/Licht/Vibration/Dauerfeuer/",
		"4/2/1/Hilfe/Pfeiltasten oder 2, 4, 6 und 8 bewegen den Helden, 1, 3, 7 und 9 schräg. 5 feuert, "
			+ "0 wechselt die Waffe. Die rechte Softtaste hält das Spiel an.^Sammle in jeder Stufe alle fünf "
			+ "Edelsteine. Am Ende der Stufe wartet dann ein Siegel: Tippe seinen Code rechtzeitig ein, und "
			+ "der Wächter der Stufe beginnt mit halber Kraft.^Fliegende Boten tragen neue und stärkere Waffen. "
			+ "Ein verborgener Schild gibt einen Treffer zurück.|Bei 20000, 50000 und 100000 Punkten gibt es ein "
			+ "Extra-Leben. /",
		"4/2/1/Info/Vier Stufen, vier Wächter und ein Drache warten.^Jede neue Stufe wird gespeichert: Mit "
			+ "Fortsetzen geht es dort weiter.^Wer das Spiel auf Normal beendet, schaltet die Stufe Albtraum "
			+ "frei.^Im Menü Optionen lassen sich Ton, Licht, Vibration und Dauerfeuer schalten. /",
		"1/8/0/Pause/Neues Spiel/Fortsetzen/Bestenliste/Optionen/Hilfe/Info/Beenden/",
		"1/4/0/Schwierigkeit/Leicht/Normal/Albtraum/",
		"4/2/1/Vorgeschichte/Vor langer Zeit legte ein Drache seinen Bann über das Land. Vier Wächter hüten die "
			+ "Siegel, die ihn halten: im grünen Tal, in der Wüste, in den Höhlen und in der Feste des "
			+ "Drachen.^Nur wer alle Edelsteine einer Stufe sammelt, findet den Code, der ein Siegel bricht.^Brich "
			+ "auf, junger Held, und befreie das Land! /",
		"4/2/1/Ende/Der letzte Wächter ist gefallen. Mit dem letzten Siegel bricht der Bann, und das Land ist "
			+ "frei.^Danke fürs Spielen! /",
	};
}
