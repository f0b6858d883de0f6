package open.batoru.ui.chat;

import open.batoru.ui.UITab;

/**
 * The chat tab. It is added disabled and has no content yet.
 */
public class UITabChat extends UITab {
}
