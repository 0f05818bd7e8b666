/**
 * Runs the engine's loading for one mode off the paint thread: 0 starts a new game, 3 continues
 * the saved one. It starts itself; loadStep counts the steps and ends at -1.
 */
public final class BackgroundTask implements Runnable {

    private final BattleEngine engine;
    private final int mode;

    BackgroundTask(BattleEngine engine, int mode) {
        this.engine = engine;
        this.mode = mode;
        engine.loadMode = mode;
        engine.loadStep = 0;
        new Thread(this).start();
    }

    public final void run() {
        if (mode == 0) {
            // A new game clears the records (the shop's records 8 and 9 stay) and starts from the
            // default header: the first place, no gold, hero 0.
            engine.accessRecord(0, null, 3);
            engine.saveData = engine.newGameData();
        }
        engine.loadStep++;
        engine.readParty();
        engine.gold = (engine.saveData[4] & 0xff) << 24 | (engine.saveData[3] & 0xff) << 16 | (engine.saveData[2] & 0xff) << 8 | engine.saveData[1] & 0xff;
        BattleEngine.session.mapIndex = engine.saveData[0] == -1 ? 0 : engine.saveData[0];
        engine.loadStep++;
        engine.loadItems();
        if (mode == 0) {
            // Gifts already earned in the shop are given again to the new party.
            ShopMenu.getInstance(engine).applyReward(true);
        }
        engine.loadStep++;
        engine.loadMap(BattleEngine.session.mapIndex, true);
        engine.accessRecord(0, null, 4);
        engine.nextMode = 2;
        engine.loadStep = -1;
    }
}
