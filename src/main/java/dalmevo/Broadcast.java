/*
 * Serializable message that one robot broadcasts to teammates, holding its own position and energy
 * plus the enemy's name, absolute position and energy.
 */
package dalmevo;

import java.io.Serializable;

public class Broadcast
	implements Serializable {

	public double mate_x, mate_y, mate_energy;
	public String enemy_name;
	public double enemy_x, enemy_y, enemy_energy;
	
	public Broadcast(double m_x, double m_y, double m_e, String e_n, double e_x, double e_y, double e_e) {
		mate_x = m_x;
		mate_y = m_y;
		mate_energy = m_e;
		enemy_name = e_n;
		enemy_x = e_x;
		enemy_y = e_y;
		enemy_energy = e_e;
	}
	
}
