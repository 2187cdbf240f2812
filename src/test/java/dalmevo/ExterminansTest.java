/*
 * Integration tests for the Exterminans robot, run in a real Robocode engine. A one-time setup
 * copies the compiled robots and the sample jar into a robot path, then starts an engine whose
 * listener records every turn snapshot. Each test calls battle() and then reads the shared
 * recorded turns through robot(), when() and fired() to check colours, radar sweeps, aim, bullet
 * power, team messages and movement. Because turns is static and is cleared on each battle, the
 * tests must run one at a time. The last test does not use the engine: it calls the event handlers
 * directly on a Recorder that fakes its position and logs each command.
 */
package dalmevo;

import static org.junit.Assert.*;

import java.io.File;
import java.io.Serializable;
import java.nio.file.*;
import java.util.*;
import java.util.stream.IntStream;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.*;
import robocode.control.*;
import robocode.control.events.*;
import robocode.control.snapshot.*;
import robocode.util.Utils;

public class ExterminansTest {

	static RobocodeEngine engine;
	/**
	 * Filled by the listener and cleared by battle(), so index 0 is the first turn of the latest
	 * battle.
	 */
	static List<ITurnSnapshot> turns = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		// Robocode runs no robot from the class path.
		Path root = Files.createDirectories(Paths.get("target/robots/dalmevo"));
		// Test classes are copied too, so Mate and the team definitions sit beside Exterminans in
		// the robot path.
		for(String dir : new String[] {"classes", "test-classes"}) {
			for(File f : new File("target/" + dir + "/dalmevo").listFiles()) {
				Files.copy(f.toPath(), root.resolve(f.getName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Finds the jar that holds the sample robots through SittingDuck's code source, and copies
		// it next to the dalmevo folder so sample.SittingDuck can be loaded.
		Files.copy(Paths.get(sample.SittingDuck.class.getProtectionDomain().getCodeSource().getLocation().toURI()), root.resolveSibling("samples.jar"), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("ROBOTPATH", "target/robots");
		engine = new RobocodeEngine(new File("target"));
		engine.addBattleListener(new BattleAdaptor() {
			public void onTurnEnded(TurnEndedEvent e) {
				// Stops each battle after 200 recorded turns, which keeps every test short.
				if(turns.add(e.getTurnSnapshot()) && turns.size() == 200) {
					engine.abortCurrentBattle(false);
				}
			}
		});
	}

	/** Up to 200 turns of the robots and a duck, each at x, y, heading. */
	void battle(String robots, double... at) {
		// Takes the varargs three at a time. For example, 400, 300, 0, 400, 600, 0 gives two
		// setups, matched in order to the named robots and then the duck.
		RobotSetup[] setups = IntStream.range(0, at.length / 3).mapToObj(i -> new RobotSetup(at[3 * i], at[3 * i + 1], at[3 * i + 2])).toArray(RobotSetup[]::new);
		turns.clear();
		// One round on a 5000 by 5000 field. The true flag blocks until the battle ends.
		engine.runBattle(new BattleSpecification(new BattlefieldSpecification(5000, 5000), 1, 450, 1, 100, false, engine.getLocalRepository("dalmevo." + robots + ",sample.SittingDuck"), setups), true);
	}

	IRobotSnapshot robot(int turn, int index) {
		return turns.get(turn).getRobots()[index];
	}

	/** The first turn the robot printed the text, or -1. */
	int when(int index, String text) {
		return IntStream.range(0, turns.size()).filter(t -> robot(t, index).getOutputStreamSnapshot().contains(text)).findFirst().orElse(-1);
	}

	/** Exterminans' bullets, as first seen. */
	Collection<IBulletSnapshot> fired() {
		Map<Integer, IBulletSnapshot> fired = new LinkedHashMap<>();
		// A bullet appears in many snapshots. putIfAbsent keeps its first one, so the position is
		// near the firing point. Owner index 0 is Exterminans.
		turns.forEach(t -> Arrays.stream(t.getBullets()).filter(b -> b.getOwnerIndex() == 0 && !b.isExplosion()).forEach(b -> fired.putIfAbsent(b.getBulletId(), b)));
		return fired.values();
	}

	void assertAimedAt(double x, double y) {
		assertFalse(fired().isEmpty());
		// atan2(dx, dy) gives a Robocode heading, clockwise from north. For a bullet at (400, 300)
		// aimed at (400, 600), atan2(0, 300) is 0, so the heading must also be 0, within 0.01 rad.
		fired().forEach(b -> assertEquals(0, Utils.normalRelativeAngle(Math.atan2(x - b.getX(), y - b.getY()) - b.getHeading()), 0.01));
	}

	@Test
	public void load() {
		assertEquals(4, engine.getLocalRepository("dalmevo.ExterminansTeam*").length);
		battle("Exterminans*", 400, 300, 0, 400, 600, 0);
		assertEquals(0xff000000, robot(9, 0).getBodyColor());
		assertEquals(0xffff5500, robot(9, 0).getGunColor());
		assertEquals(0xff00aaff, fired().iterator().next().getColor());
	}

	@Test
	public void search() {
		// Out of radar range of the duck: a full sweep apart from the body, then a random turn.
		battle("Exterminans*", 2500, 2500, 0, 100, 100, 0);
		for(int t = 0; t < 9; t++) {
			// The expected radar offset grows by 45 degrees each turn, taken mod 2π. At t = 3 it
			// is 3π/4.
			assertEquals(Math.PI / 4 * t % (2 * Math.PI), robot(t, 0).getRadarHeading() - robot(t, 0).getBodyHeading(), 1e-9);
		}
		assertNotEquals(0, robot(99, 0).getBodyHeading(), 0);
	}

	@Test
	public void lockOn() {
		// A teammate stands right ahead, where the first scan looks.
		battle("ExterminansTeam*", 400, 300, 0, 400, 450, 0, 100, 100, 0, 700, 100, 0, 600, 500, 0);
		// The teammate is scanned on turn 0 but must not be chosen. The duck is chosen later.
		assertTrue(when(0, "Scanned Robot: dalmevo.Exterminans* (2)") == 0 && when(0, "Targeting: sample.SittingDuck") > 0);
		assertAimedAt(600, 500);
	}

	@Test
	public void track() {
		battle("Exterminans*", 400, 300, 180, 400, 600, 0);
		// Exactly one turn prints Targeting, so the robot never picks its target a second time.
		assertEquals(1, turns.stream().filter(t -> t.getRobots()[0].getOutputStreamSnapshot().contains("Targeting")).count());
		assertTrue(fired().size() > 3);
		assertAimedAt(400, 600);
	}

	@Test
	public void fireByDistance() {
		battle("Exterminans*", 400, 90, 0, 400, 700, 0);
		for(IBulletSnapshot b : fired()) {
			// Rebuilds the distance at firing. A bullet first moves 20 − 3·power, and the duck's
			// edge is taken as 20 from its centre. A 0.5 bullet first seen at y 350 gives 700 −
			// 350 + 20 − 1.5 = 368.5, which is over 300, so 0.5 is expected.
			double d = 700 - b.getY() + 20 - 3 * b.getPower();
			assertEquals(d > 300 ? 0.5 : d > 150 ? 2 : 3, b.getPower(), 0);
		}
		// All three power bands must appear, so the robot has to close in on the duck.
		assertEquals(3, fired().stream().mapToDouble(IBulletSnapshot::getPower).distinct().count());
	}

	@Test
	public void forgetDeadTarget() {
		battle("Exterminans*,sample.SittingDuck", 400, 300, 0, 400, 400, 0, 700, 300, 0);
		int died = when(1, "has died");
		// Once the first duck dies, the second duck (index 2) must be targeted within 40 turns.
		assertTrue(died > 0 && when(0, "Targeting: sample.SittingDuck (2)") - died < 40);
	}

	@Test
	public void victoryDance() {
		battle("Exterminans*", 400, 300, 0, 400, 400, 0);
		// Nine turns after winning, the gun must be turned more than one radian away from the
		// body.
		int t = when(0, "wins the round") + 9;
		assertTrue(Math.abs(Utils.normalRelativeAngle(robot(t, 0).getGunHeading() - robot(t, 0).getBodyHeading())) > 1);
	}

	@Test
	public void shareTheEnemy() {
		battle("MateTeam*", 400, 300, 0, 400, 360, 0, 400, 600, 0);
		int t = when(1, "sample.SittingDuck");
		IRobotSnapshot me = robot(t - 1, 0);
		// Mate hears Exterminans' previous-turn position and energy, plus the duck at (400, 600)
		// with 100 energy.
		assertEquals(me.getX() + " " + me.getY() + " " + me.getEnergy() + " 400.0 600.0 100.0 sample.SittingDuck", robot(t, 1).getOutputStreamSnapshot().trim());
	}

	@Test
	public void friendlyFire() {
		// The mate shoots from behind on the left (bearing -135).
		battle("MateTeam*", 2500, 2500, 0, 2400, 2400, 45, 100, 100, 0);
		// Nine turns after the mate is told "stopthat", Exterminans has moved north past y 2500.
		assertTrue(robot(when(1, "stopthat") + 9, 0).getY() > 2500);
	}

	@Test
	public void teamOrders() {
		// Targetless over 5 passes, it takes the mate's enemy.
		battle("MateTeam*", 2500, 2500, 0, 2500, 2300, 180, 4900, 100, 0);
		// The duck at (4900, 100) stays unseen, so the aim follows Mate's reported enemy at (700,
		// 100). That is far away, hence power 0.5.
		assertAimedAt(700, 100);
		assertEquals(0.5, fired().iterator().next().getPower(), 0);
	}

	@Test
	public void teammateCollision() {
		battle("MateTeam*", 400, 300, 0, 400, 360, 0, 400, 600, 0);
		// The mate stands 60 ahead, so after they collide the robot must back up on at least one
		// turn.
		assertTrue(turns.stream().anyMatch(t -> t.getRobots()[0].getVelocity() < 0));
	}

	/** Logs its moves; at (400, 300) facing north, 100 energy. */
	static class Recorder extends Exterminans {
		/**
		 * Turns are logged in rounded degrees. Because the getters return constants, every bearing
		 * in the log is fixed.
		 */
		String log = "";
		public boolean isTeammate(String name) { return name.equals("mate"); }
		public double getX() { return 400; }
		public double getY() { return 300; }
		public double getEnergy() { return 100; }
		public double getHeading() { return 0; }
		public double getGunHeading() { return 0; }
		public void turnRight(double d) { log += " R" + Math.round(d); }
		public void turnLeft(double d) { log += " L" + Math.round(d); }
		public void ahead(double d) { log += " A" + Math.round(d); }
		public void back(double d) { log += " B" + Math.round(d); }
		public void fire(double power) { log += " F" + power; }
		public void scan() { log += " S"; }
		public void stop() {}
		public void broadcastMessage(Serializable m) {}
		public void sendMessage(String name, Serializable m) {}
	}

	@Test
	public void handlers() {
		Recorder r = new Recorder();
		// Arguments: name, energy 100, bearing 0, distance 100.
		ScannedRobotEvent e = new ScannedRobotEvent("new", 100, 0, 100, 0, 0, false);
		// Another enemy only after more than 10 passes.
		r.target = "old";
		r.notfoundcounter = 10;
		r.onScannedRobot(e);
		r.notfoundcounter = 11;
		r.onScannedRobot(e);
		// Only a mate below 30 with an enemy we outlast; then "stopthat".
		r.onMessageReceived(new MessageEvent("mate", new Broadcast(0, 0, 29, "weak", 700, 100, 99)));
		r.onMessageReceived(new MessageEvent("mate", new Broadcast(0, 0, 29, "strong", 700, 100, 100)));
		r.onMessageReceived(new MessageEvent("mate", new Broadcast(0, 0, 30, "strong", 700, 100, 0)));
		r.onMessageReceived(new MessageEvent("mate", "hello"));
		r.onMessageReceived(new MessageEvent("mate", "stopthat"));
		assertEquals("weak", r.target);
		// A mate shoots from ahead; an enemy rams; the target shoots.
		r.onHitByBullet(new HitByBulletEvent(-0.5, new Bullet(0, 0, 0, 1, "mate", null, false, 0)));
		r.onHitRobot(new HitRobotEvent("enemy", 0, 100, true));
		r.onHitByBullet(new HitByBulletEvent(1, new Bullet(0, 0, 0, 1, "weak", null, false, 0)));
		// R124 is the bearing from (400, 300) to (700, 100): atan2(300, −200) ≈ 123.7 degrees. R57
		// is the 1 rad bearing of the target's shot, in degrees.
		assertEquals(" R0 F3.0 A30 R124 F0.5 A50 B50 R90 A50 L90 B50 R90 A50 L90 R57 S", r.log);
	}
}
