/**
 * One of the 18 battle slots in BattleScene.units: a shot, a target, debris or the waypoint.
 * state 0 marks a free slot.
 */
public class Unit {
	public int	state;
	public int	timer;
	public int	x;
	public int	y;
	public int	dx;
	public int	dy;
	public int	band;
	public int	screenX;
	public int	distance;
	public int	target;
	public int	strength;
	public int	heading;
	public int	height;
}
