package open.batoru.data.ability.cost;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import javafx.application.Platform;
import org.junit.jupiter.api.Test;

import open.batoru.core.Game;
import open.batoru.core.gameplay.rulechecks.RuleCheck;
import open.batoru.core.gameplay.rulechecks.StateRuleCheck;
import open.batoru.core.gameplay.rulechecks.player.PlayerRuleCheckRegistry;
import open.batoru.game.FieldData;
import open.batoru.game._3d.FieldScene;
import open.batoru.ui.UI;
import open.batoru.ui.game.UITabGame;

class CoinCostTest {

    private static void setField(Class<?> cls, Object target, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void payableOnlyWithEnoughCoinsAndNoBlock() throws Exception {
        try { Platform.startup(() -> {}); } catch (IllegalStateException _) { }
        Game.setCurrentGame(new Game(0, 0, Game.GamePlayerRole.HOST, null));
        UITabGame tabGame = new UITabGame();
        setField(UITabGame.class, tabGame, "fieldScene", new FieldScene());
        setField(UI.class, null, "tabGame", tabGame);
        FieldData data = UI.getTabGame().getFieldScene().getGameField().getPlayerFieldByRole(Game.GamePlayerRole.HOST).getData();

        CoinCost cost = new CoinCost(2);
        cost.setPayerRole(Game.GamePlayerRole.HOST);
        data.setCoins(1);
        assertFalse(cost.canBePaid());
        data.setCoins(2);
        assertTrue(cost.canBePaid());

        Game.getCurrentGame().getGameRules().getPlayerRuleChecks(Game.GamePlayerRole.HOST)
                .<StateRuleCheck>getRuleCheck(PlayerRuleCheckRegistry.PlayerRuleCheckType.CAN_SPEND_COINS)
                .addRuleCheck(ruleCheckData -> RuleCheck.RuleCheckState.BLOCK, null);
        assertFalse(cost.canBePaid());
    }
}
