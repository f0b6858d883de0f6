package open.batoru.ui.deck;

import java.util.Optional;

import open.batoru.core.Deck;
import open.batoru.data.CardConst;
import open.batoru.parsers.LanguageParser;

/**
 * Turns a deck's validity and play format into the alert text shown when the deck cannot be used.
 */
public class DeckCompatibilityService
{
	/**
	 * @param deck the deck to check
	 * @param allowedUnreleased whether we allow unreleased cards
	 * @param allowedUnrestricted whether we allow restricted cards
	 * @param playFormat the play format to check the correct format list
	 * @return the incompatibility message or an empty Optional if compatible
	 */
	public Optional<String> getCompatibilityMessage(final Deck deck, boolean allowedUnreleased, boolean allowedUnrestricted, CardConst.PlayFormat playFormat)
	{
		// Status is checked before format. Any status other than these three is always rejected.
		switch(deck.getValidStatus())
		{
			case UNRELEASED:
				if(!allowedUnreleased)
					return Optional.of(LanguageParser.getString("UI_ALERT_DECK_UNRELEASED"));
				break;

			case RESTRICTED:
				// The allowedUnrestricted flag decides whether a deck with restricted cards may
				// pass.
				if(!allowedUnrestricted)
					return Optional.of(LanguageParser.getString("UI_ALERT_DECK_RESTRICTED"));
				break;

			case READY:
				break;

			default:
				return Optional.of(LanguageParser.getString("UI_ALERT_CONNECT_DECK"));
		}

		if(!deck.isPlayFormatCompatible(playFormat))
			return Optional.of(LanguageParser.getString("UI_ALERT_DECK_FORMAT"));
		return Optional.empty();
	}
}
