package dalmevo;

import robocode.MessageEvent;
import robocode.TeamRobot;

/** Test teammate: each turn fires ahead and tells of an enemy at (700, 100); prints what it hears. */
public class Mate
	extends TeamRobot {

	public void run() {
		while(true) {
			this.setFire(0.1);
			try {
				this.broadcastMessage(new Broadcast(getX(), getY(), getEnergy(), "sample.SittingDuck", 700, 100, 0));
			} catch(Exception ex) {
			}
			this.execute();
		}
	}

	public void onMessageReceived(MessageEvent e) {
		Object m = e.getMessage();
		if(m instanceof Broadcast) {
			Broadcast b = (Broadcast) m;
			m = b.mate_x + " " + b.mate_y + " " + b.mate_energy + " " + b.enemy_x + " " + b.enemy_y + " " + b.enemy_energy + " " + b.enemy_name;
		}
		out.println(m);
	}

}
