/*
 * Team robot that locks onto one enemy that is not a teammate, turns its body toward it, and fires
 * with power and advance chosen from distance and own energy. The counter notfoundcounter counts
 * main-loop passes since the target was last scanned: run increments it and sweeps the radar, and
 * sighting the target resets it. Above 10 any enemy can become the target, and above 5 a hit or a
 * teammate's broadcast can redirect the robot. Each new lock broadcasts the enemy's coordinates so
 * teammates can aim at it.
 */
package dalmevo;

import java.awt.Color;
import java.io.IOException;
import java.util.Random;

import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.WinEvent;
import robocode.util.Utils;

public class Exterminans
	extends TeamRobot {

	Random rnd = new Random();
	String target = null;
	String hitname = null;
	int notfoundcounter = 1;
	
	public void run() {
		
		setBodyColor(new Color(0, 0, 0));
		setGunColor(new Color(255, 85, 0));
		setBulletColor(new Color(0, 170, 255));
		
		while(true) {

			scan();

			notfoundcounter += 1;

			// Starts at 1, so the first pass sweeps; after a reset to 0, one pass without a
			// sighting is tolerated before sweeping again.
			if(notfoundcounter > 1) {
				this.turnRadarRight(360);
				// Turns the radar by the body-minus-radar heading difference, realigning it with
				// the body.
				this.turnRadarRight(getHeading() - getRadarHeading());
			}

			if(target == null) {
				this.turnRight(rnd.nextInt(180));
			}
			
		}

	}

	public void onScannedRobot(ScannedRobotEvent e) {

		System.out.println("Scanned Robot: " + e.getName());

		if(this.isTeammate(e.getName())) {
			return;
		}
		
		if(target == null || notfoundcounter > 10) {

			this.stop();

			target = e.getName();

			System.out.println("Targeting: " + e.getName());

			// Absolute compass bearing; Robocode measures angles clockwise from north, so x uses
			// sin and y uses cos (heading 90, bearing 0, distance 100 gives x+100, y unchanged).
			double angleToEnemy = this.getHeading() + e.getBearing();

			double enemy_x = this.getX() + e.getDistance() * Math.sin(Math.toRadians(angleToEnemy));
			double enemy_y = this.getY() + e.getDistance() * Math.cos(Math.toRadians(angleToEnemy));

			notfoundcounter = 0;

			this.turnRight(e.getBearing());
			this.fire_advanced(e.getDistance());
		
			try {
				this.broadcastMessage(new Broadcast(getX(), getY(), getEnergy(), e.getName(), enemy_x, enemy_y, e.getEnergy()));
			} catch(IOException ex) {
				out.println("Unable to send broadcast: " + ex);
			}
		
		} else {
			
			if(e.getName().equals(target)) {
				
				notfoundcounter = 0;
				
				this.turnRight(e.getBearing());
			
				this.fire_advanced(e.getDistance());
				
			}
			
		}

	}
	
	public void onHitByBullet(HitByBulletEvent e) {
		
		if(this.isTeammate(e.getName())) {
			
			try {
				this.sendMessage(e.getName(), "stopthat");
			} catch(Exception ex) {
			}
			
			// Maps the bearing into [0,360); under 90 or over 270 means the shot came from ahead,
			// so the robot backs up before sidestepping, otherwise it moves forward.
			double bearing = Utils.normalAbsoluteAngleDegrees(e.getBearing());
			if(bearing < 90.0 || bearing > 270.0) {

				this.back(50);
				this.turnRight(90);
				this.ahead(50);
				this.turnLeft(90);
				
			} else {

				this.ahead(50);
				this.turnRight(90);
				this.ahead(50);
				this.turnLeft(90);
				
			}
			
		}
	
		if(notfoundcounter > 5 || e.getName().equals(target)) {
		
			this.turnRight(e.getBearing());
		
			scan();
            
		}
		
	}
	
	public void onRobotDeath(RobotDeathEvent e) {
		
		if(e.getName().equals(target)) {
			target = null;
		}
		
	}
	
	public void onMessageReceived(MessageEvent e) {

		if(e.getMessage() instanceof Broadcast) {

			Broadcast b = (Broadcast) e.getMessage();
			
			// Takes over the teammate's enemy when the teammate is below 30 energy and this robot
			// has more energy than that enemy, or when its own target has gone unseen for more
			// than 5 passes.
			if((b.mate_energy < 30 && getEnergy() > b.enemy_energy) || notfoundcounter > 5) {

				target = b.enemy_name;

				double dx = b.enemy_x - getX();
				double dy = b.enemy_y - getY();
				// atan2 with arguments swapped yields a clockwise-from-north angle: dx=100, dy=0
				// gives 90.
				double theta = Math.toDegrees(Math.atan2(dx, dy));

				turnRight(Utils.normalRelativeAngleDegrees(theta - getGunHeading()));

				fire_advanced(Math.sqrt(dx * dx + dy * dy));
	
				}
			
			} else if("stopthat".equals(e.getMessage())) {
				
				// A teammate reported being hit by this robot's fire, so it sidesteps out of the
				// line.
				this.back(50);
				this.turnRight(90);
				this.ahead(50);
				this.turnLeft(90);
				
			}
		
	}
	
	public void onWin(WinEvent e) {

		// Decouples the gun so the victory spin turns body and gun in opposite directions.
		setAdjustGunForRobotTurn(true);

		for(int i = 0; i < 50; i++) {
			turnLeft(30);
			turnGunRight(30);
		}

	}

	public void fire_energysafe() {

		if(getEnergy() < 50) {
			fire(2);
		} else {
			fire(3);
		}
			
	}
	
	/**
	 * Bands by distance: over 300 fires 0.5; 150 to 300 fires 2 or 1 by energy, or nothing at 15
	 * or below; 50 to 150 fires 3, 2 or 0.5; 50 or less fires two 3.0 shots. Each band then
	 * advances, e.g. distance 200 at energy 40 fires 1.0 and moves 60.
	 */
	public void fire_advanced(double dist) {
		
		if(dist > 300) {

			this.fire(0.5);
				
			this.ahead(50);

		} else {
			
			if(dist > 150) {

				if(this.getEnergy() > 50) {
					this.fire(2.0);
				} else {
					if(this.getEnergy() > 15) {
						this.fire(1.0);
					}
				}

				this.ahead(60);

			} else {
					
				if(dist > 50) {

					if(this.getEnergy() > 50) {
						this.fire(3.0);
					} else if(this.getEnergy() > 15) {
						this.fire(2.0);
					} else {
						this.fire(0.5);
					}
						
					this.ahead(30);

				} else {
						
					this.fire(3.0);
					this.fire(3.0);
					this.ahead(40.0);
						
				}

			}
		
		}
		
	}

	public void onHitRobot(HitRobotEvent e) {

		if(isTeammate(e.getName())) {
			// Backs off only from teammate collisions this robot caused.
			if(e.isMyFault()) {
				back(50);
			}
		}

	}
	
}
