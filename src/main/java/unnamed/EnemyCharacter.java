/*
 * Runs every behavior for enemy-side actors: update() first lets the base Entity update run, then
 * picks one routine by the type code in ObjectTypes.typeIds, covering shots, a weighted-choice
 * fighter, a hovering shooter, a striker, a walker spawn, a patrol, a boss, a summoner and a trap.
 * Each routine first checks a one-time event and, after clearing it, loads HP, damage and tuning
 * values through getParam and setTier. Later frames run a state machine on state or action, and a
 * state mostly advances when sprite.hasStatus(4) reports that the current animation has finished.
 * All routines share the stats array (stats[0] current HP, stats[1] maximum, stats[4] damage),
 * scratchRect, and GameWorld.hero as the only target. The static paused flag stops every instance
 * after its base update.
 */
package unnamed;

public final class EnemyCharacter extends Entity
{		
	/**
	 * While true, update() returns false right after the base update, so no type routine runs for
	 * any instance.
	 */
	public static boolean paused;	
	/**
	 * Cumulative percent limits and timers loaded by updateLeader; pickAction compares one roll
	 * against chance0 to chance7 in order, so a limit below the one before it can never be picked;
	 * chanceRetreat is 40 until loaded.
	 */
	private short chance0,chance1,chance2,chance3,chance4,chance5,chance6,chance7,chanceSpecial,chanceRetreat=40,chanceLow,lowHpLimit,chanceGuard,walkTime,attackTime,idleTime,chaseTime,waitTime;
	/**
	 * choice is the attack (0 to 2) last rolled by pickAction; selectedThreshold is the matching
	 * threshold0 to threshold2, passed to checkRange by chooseAction.
	 */
	private short choice,selectedThreshold,threshold0,threshold1,threshold2,nearRange,farRange;
	/**
	 * Animation ids per leader state: row n serves state n and startAction plays its first entry;
	 * row 3 is indexed by choice, row 5 is the guard sequence walked by updateGuard, row 6 is
	 * empty.
	 */
	public static final int[][] actionIds=
			{
				{4,5},{6},{7},
				{8,9,10},{21,23},
				{0,1,2,18,20},new int[0],
				{14},{19},{6},{-1}
			};	
	/**
	 * Allows tryGuard only one roll per guard; updateGuard sets it back to true whenever a guard
	 * animation ends.
	 */
	private boolean firstGuard=true;
	/**
	 * Never assigned in this class, so updateTrap always starts the trap in behavior 0.
	 */
	private int initialState=0;
	public int spawnCount=0;
	/**
	 * Boss state: phase 1 enables the HP-band checks, moveCount limits walking decisions, and
	 * cycleIndex with cycleCount drive the summoning waves of state 12.
	 */
	public int phase,moveCount,cycleIndex,cycleCount;
	public boolean spawnBlocked,threshold1Done,threshold2Done,threshold3Done,threshold4Done;
	public int animIdle=4,animWalk=6,animAttack1=8,animAttack2=9,animAttack3=10,animStun=14,animCounter=18,animDie=21,animAttack4=31,animTaunt=32,animAlert=2,animEnrage=26,animRetreat=27,animSummon=30;
	public int spawnId,spawnSprite;
	/**
	 * hpPhase values are percentages of stats[1]; minion ids go to GameWorld.getOrActivateActor.
	 */
	private int hpPhase1,hpPhase2,hpPhase3,minion1Id,minion2Id,minion3Id;
	/**
	 * Set at the end of summoner state 2 and consumed at the top of the next updateSummoner call.
	 */
	private boolean summon1Pending=false,summon2Pending=false,summon3Pending=false,summonExtraPending=false;
	private boolean inPhase1=false,inPhase2=false,inPhase3=false,extraAttack=false;
	/**
	 * The summoned actor being waited on; while non-null the summoner does nothing but check its
	 * HP.
	 */
	private Entity minion=null;
	private boolean phase1Summon=false,phase2Summon=false,phase3Summon=false,altToggle=false;
	/**
	 * moveRepeats counts the extra state-1 loops the summoner plays before deciding; turnRange is
	 * the patrol's per-step distance limit for checkFacing.
	 */
	private int moveRepeats,turnRange;
	
	/**
	 * Stats are zeroed before super.reset(), so the base reset runs with an all-zero stats array.
	 */
	public final void reset()
	{
		if(hasFlag(8))
		{
			clearMotion();
			clearContacts();
			flags|=0x1000001;
		}
		for(int i=0;i<stats.length;i++)stats[i]=0;
		super.reset();
	}

	/**
	 * Always returns false, while startAction always returns true.
	 */
	public final boolean setBehavior(int newBehavior)
	{
		super.setBehavior(newBehavior);
		return false;
	}

	/**
	 * Types not listed in the switch get only the base update; acted is cleared after each type
	 * routine has run.
	 */
	public final boolean update()
	{
		if(!super.update())return false;
		if(paused)return false;
		switch(ObjectTypes.typeIds[typeId])
		{
			case 5:updateShot(); break;
			case 100:updateLeader(); break;
			case 101:updateDash(); break;
			case 102:updateStrike(); break;
			case 105:updateSpawn(); break;
			case 107:updatePatrol(); break;
			case 301:updateBoss(); break;
			case 801:updateSummoner(); break;
			case 999:updateTrap(); break;
		}
		acted=false;
		return true;
	}
	
	public final void updateSpawn()
	{			
		// The event is cleared at once, so this setup runs once, and the return skips movement on
		// that frame.
		if(testEvent(1074266112))
		{
			clearEvent(1074266112);
			stats[1]=stats[0]=300;
			stats[4]=getParam(16399);
			setBehavior(0);
			setAnim(0);
			return;
		}
		if(state==0)
		if(sprite.hasStatus(4))
		{
			setBehavior(1);
			setAnim(1);
			// Only the sign of velX changes, pointing it at the hero; a zero velX stays zero.
			if(posX>GameWorld.hero.posX)
				velX=-Math.abs(velX);
			else velX=Math.abs(velX);			
		}
		if(stats[0]<0)remove(false);
		moveAndCollide();
		// Contact damage lands only on frames where atKeyStep() is true, not on every frame of
		// overlap.
		if(isNear(GameWorld.hero))if(atKeyStep())
			GameWorld.hero.tryHit(stats[4]);
		// A hit takes the hero's stats[4] as damage; at 0 HP or less the spawn is removed.
		if(testEvent(1074790400))
		{
			tryHit(GameWorld.hero.stats[4]);
			if(stats[0]<=0)
				remove(false);
			clearEvent(1074790400);
		}
		if(outsideView(80,80))remove(false);
	}

	public final void checkFacing(int turnRange)
	{
		// Zero or a negative turnRange turns this check off entirely.
		if(turnRange<=0)return;
		// Positions are fixed point with 8 fractional bits, so >>8 gives pixels.
		int x=posX>>8,xp=prevX>>8;
		fillBox(1,scratchRect);
		int frontX=(facing()==-1)?scratchRect[0]:scratchRect[2];
		// Tile row just below the box bottom: a bottom edge at 95 gives 95/16+1 = 6.
		int y=scratchRect[3]/16+1;
		int tile=MapRenderer.map.getTile(frontX/16,y);
		// Only tile values of 10 or more, or exactly 2, count as ground ahead.
		boolean groundAhead=tile>=10||tile==2;
		if(Math.abs(x-xp)>turnRange||(hasFlag(8)&&(wallHit||!groundAhead)))
			setFacing(-facing());
	}
	
	/**
	 * One roll is checked against the cumulative limits in order, and the first limit it does not
	 * exceed decides. With chance0=10, chance1=20, chance2=30, chance3=50, a roll of 25 sets
	 * choice 2 and returns 3, and 45 returns 1. A roll above chance7 returns -1.
	 */
	private int pickAction()
	{
		int roll=MathUtil.randomInt(0,100);
		// For the three attack results, choice and selectedThreshold are set as a side effect that
		// chooseAction reads.
		if(lessOrEqual(roll,chance0)){choice=0;selectThreshold(choice);return 3;}
		if(lessOrEqual(roll,chance1)){choice=1;selectThreshold(choice);return 3;}
		if(lessOrEqual(roll,chance2)){choice=2;selectThreshold(choice);return 3;}
		if(lessOrEqual(roll,chance3))return 1;
		if(lessOrEqual(roll,chance4))return 2;
		if(lessOrEqual(roll,chance5))return 9;
		if(lessOrEqual(roll,chance6))return 0;
		if(lessOrEqual(roll,chance7))return 6;
		return -1;
	}
	
	/**
	 * Sets the state through the base class, bypassing this class's setBehavior, and with force
	 * plays the state's first animation. State 3 plays the attack for choice, state 9 also
	 * reverses velX, and states 5, 6 and 11 start no animation.
	 */
	public final boolean startAction(int newState,boolean force)
	{
		super.setBehavior(newState);
		if(force)
		{
			if(state==0)setAnim(actionIds[0][0]);
			else if(state==1)setAnim(actionIds[1][0]);
			else if(state==2)setAnim(actionIds[2][0]);
			else if(state==3)selectAttack(choice);
			else if(state==4)setAnim(actionIds[4][0]);
			else if(state==7)setAnim(actionIds[7][0]);
			else if(state==8)setAnim(actionIds[8][0]);
			else if(state==9){setAnim(actionIds[9][0]);velX=-velX;}
			else if(state==10)setAnim(actionIds[10][0]);
		}
		return true;
	}
	
	/**
	 * Maps pickAction's result to a state, first turning toward the hero when it is behind and
	 * checkRange(nearRange) holds. When a range test fails and no retreat is rolled, the method
	 * calls itself and rolls again. A -1 result starts nothing and leaves the current state as it
	 * is.
	 */
	private void chooseAction()
	{		
		int result=pickAction();		
		if(result==0)
		{
			if(!isInFront(GameWorld.hero))if(checkRange(nearRange,false))
				turnBack();
			startAction(0,true);
		}
		else if(result==1)
		{
			if(!isInFront(GameWorld.hero))if(checkRange(nearRange,false))
				turnBack();
			// Inside farRange the enemy waits in state 9 instead of walking.
			if(checkRange(farRange,false))
				startAction(9,true);
			else startAction(1,true);			
		}
		else if(result==2)
		{
			if(!isInFront(GameWorld.hero))if(checkRange(nearRange,false))
				turnBack();			
			if(checkRange(farRange,false))
				startAction(9,true);
			else if(checkRange(nearRange,false))				
				startAction(2,true);
			else if(rollBelow(chanceRetreat))
			{
				turnBack();startAction(1,true);
			}
			else chooseAction();
		}
		else if(result==3)
		{
			if(checkRange(selectedThreshold,true))
			{
				// A second roll must give 3 again, and it may overwrite choice and
				// selectedThreshold; if it gives anything else, nothing starts this frame.
				if(pickAction()==3)				
					startAction(3,true);
			}
			else chooseAction();
		}
		else if(result==6)
			startAction(6,true);		
		else if(result==9)
		{
			if(checkRange(nearRange,false))
				startAction(9,true);
			else if(rollBelow(chanceRetreat))
			{
				turnBack();startAction(1,true);
			}
			else chooseAction();
		}
	}
	
	public final void updateLeader()
	{	
		// One-time setup: the sprite and tier come from parameter 16410, then every chance, time
		// and range field is loaded, and chooseAction picks the first state.
		if(testEvent(1074266112))
		{
			clearEvent(1074266112);
			settleOnFloor();
			short keyIndex=getParam(16410);
			stats[40]=getParam(16411);
			setSprite(keyIndex);
			stats[35]=getParam(16404);
			setTier(keyIndex);
			chance0=getParam(16412);
			chance1=getParam(16413);
			chance2=getParam(16414);
			chance3=getParam(16415);
			chance4=getParam(16416);
			chance5=getParam(16417);
			chance6=getParam(16418);
			chance7=getParam(16419);
			extraSpeed=getParam(16420);
			chanceGuard=getParam(16421);
			chanceSpecial=getParam(16422);
			chanceLow=getParam(16423);
			chanceRetreat=getParam(16424);
			lowHpLimit=getParam(16425);
			walkTime=getParam(16426);
			attackTime=getParam(16427);
			idleTime=getParam(16428);
			chaseTime=getParam(16429);
			waitTime=getParam(16409);
			nearRange=getParam(16430);
			threshold0=getParam(16431);
			threshold1=getParam(16432);
			threshold2=getParam(16433);
			farRange=getParam(16434);
			spawnData[0]=getParam(16436);
			dropIndex=getParam(16435);
			chooseAction();
			// Only kinds 4 and 32 report their HP to Settings.
			if(kind==4||kind==32)Settings.setMaxHp(stats[1]);			
			return;
		}
		// Hits are handled before updateState, so a death, stun or guard chosen there is the state
		// that runs this frame.
		updateHurt();
		if(kind==4||kind==32)Settings.setHp(stats[0]);		
		updateState();
		// While the event tested with -2147483520 is set, both movement and camera clamping are
		// skipped.
		if(!testEvent(-2147483520))moveAndCollide();
		if(Camera.bounded&&!testEvent(-2147483520))
		{
			keepInside(Camera.bounds);
		}
	}
	
	/**
	 * States 6 and 10 have no handler here, so only a hit moves an entity out of them.
	 */
	private void updateState()
	{
		if(state==0)updateIdle();
		else if(state==1)updateWalk();
		else if(state==2)updateChase();
		else if(state==3)updateAttack();
		else if(state==4)updateDying();
		else if(state==5)updateGuard();
		else if(state==7)updateStun();
		else if(state==8)updateCountdown();
		else if(state==9)updateAttackWait();
		else if(state==11)updateRetreat();
	}
	
	/**
	 * Two-stage death: when the first dying animation ends, the second starts, an event is raised
	 * and GameState.vars[dropIndex] is counted; when the second ends, the entity is removed.
	 */
	private void updateDying()
	{
		if(sprite!=null){if(sprite.hasStatus(4)){
			if(action==actionIds[4][0])
			{
				setAnim(actionIds[4][1]);		
				raiseEvent(1075838976);
				if(dropIndex>0)GameState.vars[dropIndex]++;
				// A positive parameter 16437 also clears GameWorld.timerActive.
				if(getParam(16437)>0){GameWorld.timerActive=false;return;}
			}
			else remove(false);						
		}}
	}
	
	private void updateIdle()
	{	
		// Both the timer and its limit are multiplied by tickScale(): with a scale of 2 and
		// chaseTime 30, timer reaches 60 after 30 calls.
		timer+=tickScale();
		if(!isInFront(GameWorld.hero))if(checkRange(nearRange,false))
			turnBack();
		// Idle waits for chaseTime, while updateChase uses idleTime.
		if(timer>=chaseTime*tickScale())chooseAction();
	}
		
	private void updateWalk()
	{ 	
		timer+=tickScale();
		if(timer>=walkTime*tickScale())chooseAction();
	}
	
	private void updateChase()
	{
		timer+=tickScale();
		if(isBlocked())
			turnBack();
		if(timer>=idleTime*tickScale())chooseAction();		
	}
	
	private void updateAttackWait()
	{
		timer+=tickScale();
		// The wait also ends early when isCornered() is true.
		if(timer>=attackTime*tickScale()||isCornered())chooseAction();
	}
	
	/**
	 * Ends on animation finish. When parameter 16438 is non-negative, each key step spawns that
	 * object at the corner of box 2; otherwise the attack is a melee hit.
	 */
	private void updateAttack()
	{			
		if(sprite.hasStatus(4))
			chooseAction();
		if(getParam(16438)>=0)
		{
			if(atKeyStep())
			{
				fillBox(2,scratchRect);
				Entity spawned=spawn(getParam(16438),scratchRect[0]<<8,scratchRect[1]<<8,facing()==-1);
				if(spawned!=null)
				{
					// The whole stats array is copied, so the projectile carries this enemy's
					// damage in stats[4]; its stats[0] and stats[6] are then zeroed.
					System.arraycopy(stats,0,spawned.stats,0,stats.length);
					spawned.stats[6]=spawned.stats[0]=0;
				}
			}
		}
		else meleeHero();
	}
	
	/**
	 * During the first two guard animations, tryGuard gives one chance to counter with attack
	 * state 3 using the last choice. Otherwise, when an animation ends: the first two return to
	 * idle, entry 2 leads to 4, 4 leads to 3, and after 3 the enemy retreats, uses its special or
	 * idles.
	 */
	private void updateGuard()
	{
		if((action==actionIds[5][0]||action==actionIds[5][1])&&tryGuard())startAction(3,true);
		else if(sprite.hasStatus(4))
		{
			firstGuard=true;
			if(action==actionIds[5][0]||action==actionIds[5][1])
			{
				startAction(0,true);
				sprite.clearStatus(8);
			}
			else if(action==actionIds[5][2])setAnim(actionIds[5][4]);
			else if(action==actionIds[5][4])setAnim(actionIds[5][3]);
			else if(action==actionIds[5][3])
			{
				// rollBelow runs first, so a roll is spent even when HP is above lowHpLimit.
				if(rollBelow(chanceLow)&&stats[0]<=lowHpLimit)
					startAction(11,true);
				else if(rollBelow(chanceSpecial))
					startAction(8,true);
				else startAction(0,true);
			}
		}
	}
	
	private void updateStun()
	{		
		if(sprite.hasStatus(4))
			chooseAction();
	}
	
	private void updateCountdown()
	{
		// Unlike the other timers this one is not scaled by tickScale(), so waitTime counts calls.
		timer++;
		if(timer>=waitTime)chooseAction();
	}
	
	private void updateRetreat()
	{
		// The retreating enemy is removed as soon as its rectangle no longer overlaps
		// Camera.viewRect.
		short[] area=GameWorld.readActorRect(actorId,scratchRect);
		boolean onscreen=MathUtil.overlaps(Camera.viewRect,area);
		if(!onscreen)remove(false);
	}
	
	/**
	 * Inclusive comparison: a chance of 0 still passes on a roll of 0.
	 */
	private boolean rollBelow(int chance){if(MathUtil.randomInt(0,100)<=chance)return true;return false;}
	private boolean lessOrEqual(int value,int max){if(value<=max)return true;return false;}
		
	/**
	 * Equal to wallHit || (!ledgeHit && the tile under the entity's position is not solid).
	 */
	private boolean isBlocked(){return !(!wallHit&&(ledgeHit||Entity.isSolid(MapRenderer.map.getTile((posX>>8)/16,(posY>>8)/16))));}
	/**
	 * Equal to wallAhead || !floorAhead.
	 */
	private boolean isCornered(){return !(!wallAhead&&floorAhead);}

	/**
	 * Values other than 0 to 2 leave selectedThreshold unchanged.
	 */
	private void selectThreshold(int attack)
	{
		if(attack==0)selectedThreshold=threshold0;
		else if(attack==1)selectedThreshold=threshold1;
		else if(attack==2)selectedThreshold=threshold2;
	}	
	
	/**
	 * Only the first call after firstGuard is set rolls; on success it sets actionTimer to 10 and
	 * returns true. Every later call returns false until updateGuard resets firstGuard.
	 */
	private boolean tryGuard()
	{
		if(firstGuard)
		{
			firstGuard=false;
			int roll=MathUtil.randomInt(0,100);
			if(lessOrEqual(roll,chanceGuard))
			{
				actionTimer=10;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Plays actionIds[3][attack] for attacks 0 to 2; other values play nothing.
	 */
	private void selectAttack(int attack)
	{
		if(attack==0)
			setAnim(actionIds[3][0]);
		else if(attack==1)
			setAnim(actionIds[3][1]);
		else if(attack==2)
			setAnim(actionIds[3][2]);
	}	
	
	/**
	 * Priority on a hit is death, then a pending stun, then guard; in each case the enemy turns
	 * toward the hero if the hero is behind.
	 */
	private void updateHurt()
	{
		if(testEvent(1074790400))
		{
			if(stats[0]<=0)
			{
				startAction(4,true);
				// actionTimer is set after startAction so that the call cannot replace it.
				actionTimer=4;
			}
			else if(pendingStun)
			{
				pendingStun=false;
				startAction(7,true);
			}
			else
			{
				// The guard state starts its own animation, whose motion replaces the walk's, so
				// the monster stands while guarding.
				setBehavior(5);
				setAnim(actionIds[5][0]);
			}
			clearEvent(1074790400);
			// Status 4 is cleared so that the updateState in this same frame does not end the new
			// state at once on a finished flag left from before the hit.
			sprite.clearStatus(4);
			sprite.setStatus(8);
			if(!isInFront(GameWorld.hero))
				turnBack();			
		}	
	}
	
	public final void updateTrap()
	{
		// Setup moves the trap to the origin of the hero's box 2, in fixed point.
		if(testEvent(1074266112))
		{
			clearEvent(1074266112);
			stats[4]=getParam(16399);
			setBehavior(initialState);
			setAnim(0);
			if(GameWorld.hero!=null)
			{
				GameWorld.hero.fillBox(2,scratchRect);
				posX=scratchRect[0]<<8;
				posY=scratchRect[1]<<8;		
			}
		}
		// The hero is hit only on key steps while near, and its animation is reset to 0 when the
		// hit lands.
		if(GameWorld.hero!=null)
			if(atKeyStep())if(isNear(GameWorld.hero))
				if(GameWorld.hero.tryHit(stats[4]))
					GameWorld.hero.setAnim(0);
		// The trap lasts a single play of its animation.
		if(sprite.hasStatus(4))
			remove(false);		
	}	
	
	/**
	 * Action 1 is a finishing animation, and the shot is removed when it ends. Otherwise the shot
	 * moves, hits the hero once and is removed, and is also removed on hitting a wall or leaving
	 * the view by the 40,40 margin.
	 */
	public final void updateShot()
	{
		if(testEvent(1074266112))
		{
			clearEvent(1074266112);
			return;
		}
		if(action==1)
		{
			if(sprite.hasStatus(4))
				remove(false);			
		}	
		else
		{
			moveAndCollide();
			if(isNear(GameWorld.hero))
			{
				Entity fx=null;
				// + binds tighter than <<, so (a+b)<<7 is the midpoint in fixed point: edges 100
				// and 120 give 220<<7 = 28160 = 110<<8.
				if(getParam(16400)>=0)
					fx=spawn(GameWorld.hero.getParam(16400),scratchRect[0]+scratchRect[2]<<7,scratchRect[3]+scratchRect[1]<<7,facing()==-1);					
				if(GameWorld.hero.tryHit(stats[4]))if(fx!=null)
				{
					fx.setAnim(20);
					fx.fadeTimer=100;					
				}
				remove(false);
			}
			if(wallHit)
				remove(false);
			if(outsideView(40,40))
				remove(false);
			return;
		}
	}
		
	public final void updateBoss()
	{	
		int x,y;
		// setTier supplies the damage, then HP and maximum HP are forced to 4000; all phase and
		// cycle counters are reset, so a re-initialized boss starts over.
		if(testEvent(1074266112))
		{
			clearEvent(1074266112);
			setTier(getParam(16410));
			stats[1]=stats[0]=4000;
			spawnId=getParam(16438);
			spawnSprite=getParam(16436);
			stats[35]=getParam(16404);
			nearRange=getParam(16430);
			setBehavior(0);
			setAnim(animIdle);
			Settings.setMaxHp(stats[1]);
			dropIndex=getParam(16435);			
			moveCount=0;
			phase=1;
			cycleCount=0;
			cycleIndex=-1;
			spawnBlocked=false;
			threshold1Done=false;
			threshold2Done=false;
			threshold3Done=false;
			threshold4Done=false;
			return;
		}	
		moveAndCollide();	
		if(Camera.bounded)
		if(!testEvent(-2147483520))
		keepInside(Camera.bounds);			
		Settings.setHp(stats[0]);
		if(testEvent(1074790400))
		{
			if(stats[0]<=0)
			{
				setBehavior(7);
				setAnim(animDie);
			}
			else
			{
				// Rolls above 50 go to state 10 (alert, then counter); the rest go to state 5
				// (stun).
				if(MathUtil.randomInt(0,100)>50)
				{
					setBehavior(10);
					setAnim(animAlert);
				}
				else
				{
					setBehavior(5);
					setAnim(animStun);
				}
			}
			clearEvent(1074790400);
		}
		// each HP band between 85% and 5% triggers the enrage animation once
		if(phase==1)
		{
			// Integer bands with stats[1]=4000: 85% is 3400 and 65% is 2600, so HP 3000 falls in
			// the first band. The enrage starts once the current animation finishes, and below 5%
			// (200) no band fires.
			if(stats[0]<=85*stats[1]/100&&stats[0]>65*stats[1]/100){if(sprite.hasStatus(4)&&!threshold1Done){threshold1Done=true;setBehavior(11);setAnim(animEnrage);phase=2;}}
			else if(stats[0]<=65*stats[1]/100&&stats[0]>45*stats[1]/100){if(sprite.hasStatus(4)&&!threshold2Done){threshold2Done=true;setBehavior(11);setAnim(animEnrage);phase=2;}}
			else if(stats[0]<=45*stats[1]/100&&stats[0]>25*stats[1]/100){if(sprite.hasStatus(4)&&!threshold3Done){threshold3Done=true;setBehavior(11);setAnim(animEnrage);phase=2;}}
			else if(stats[0]<=25*stats[1]/100&&stats[0]>5*stats[1]/100&&sprite.hasStatus(4)&&!threshold4Done){threshold4Done=true;setBehavior(11);setAnim(animEnrage);phase=2;}
		}
		// Idle lasts one frame and always switches to walking toward the hero.
		if(state==0)
		{
			if(!isInFront(GameWorld.hero))turnBack();
			setBehavior(1);
			setAnim(animWalk);
			return;
		}
		else if(state==1)
		{
			if(!isInFront(GameWorld.hero))turnBack();
			// Each walking frame is a decision; after three decisions, moveCount is 3 and the next
			// frame only resets it.
			if(moveCount>2)
			{
				moveCount=0;
				return;
			}
			moveCount++;
			int roll=MathUtil.randomInt(0,100);
			Entity target=GameWorld.hero;
			// 7680 is 30<<8 and 23040 is 90<<8. Rolls 0 to 29 at under 30 px choose state 8 (above
			// 80 on a second roll) or the melee state 2; rolls 30 to 59 at 90 px or more choose
			// state 8; rolls 60 to 89 between 30 and 90 px choose state 4. Any other case keeps
			// walking.
			if(roll>=0&&roll<30)
			{
				if(Math.abs(posX-target.posX)<7680)
				{
					int attack=MathUtil.randomInt(0,100);
					if(attack>80)
					{
						setBehavior(8);
						setAnim(animAttack4);
					}
					else
					{
						setBehavior(2);
						setAnim(animAttack1);
					}					
					return;
				}
			}
			else if(roll>=30&&roll<60)
			{
				if(Math.abs(posX-target.posX)>=23040)
				{
					setBehavior(8);
					setAnim(animAttack4);
					return;
				}
			}
			else if(roll>=60&&roll<90)
				if(Math.abs(posX-target.posX)<23040)if(Math.abs(posX-target.posX)>=7680)
				{
					setBehavior(4);
					setAnim(animAttack3);
					return;
				}
		}
		else if(state==2)
		{
			meleeHero();
			if(sprite.hasStatus(4))
			{
				setBehavior(0);
				setAnim(animIdle);
				return;
			}
		}
		else if(state==3)
		{	
			// Spawned objects get 1 HP and the boss's damage.
			if(spawnId>=0&&atKeyStep())
			{
				fillBox(2,scratchRect);
				Entity entity=spawn(spawnId,scratchRect[0]<<8,scratchRect[1]<<8,facing()==-1);
				if(entity!=null){entity.stats[0]=1;entity.stats[4]=stats[4];}
			}
			if(sprite.hasStatus(4))
			{
				setBehavior(0);
				setAnim(animIdle);
				return;
			}
		}
		else if(state==4)
		{
			meleeHero();
			if(sprite.hasStatus(4))
			{
				setBehavior(0);
				setAnim(animIdle);
				return;
			}
		}
		else if(state==5)
		{
			if(sprite.hasStatus(4))
			{
				setBehavior(0);
				setAnim(animIdle);
				return;
			}
		}
		else if(state==6)
		{
			if(!isInFront(GameWorld.hero))turnBack();
			if(sprite.hasStatus(4))
			{
				setBehavior(0);
				setAnim(animIdle);
				return;
			}
		}
		else if(state==7)
		{
			// Two-stage death as in updateDying, using animations 21 then 20; final removal also
			// hides the HP bar.
			if(sprite!=null){if(sprite.hasStatus(4)){
				if(action==21){
				setAnim(20);
				raiseEvent(1075838976);
				if(dropIndex>0)GameState.vars[dropIndex]++;
				if(getParam(16437)>0){GameWorld.timerActive=false;return;}
				}
				else{remove(false);Settings.hideHpBar();return;}
			}}
		}
		else if(state==8)
		{
			if(sprite.hasStatus(4))
			{				
				Entity target=GameWorld.hero;	
				// Within 90 px of the hero the boss jumps 90 px away. A hero at 150 px puts the
				// boss at 240, which is clamped to 58880 (230<<8); on the other side, results
				// under 10 px are clamped to 2560.
				if(Math.abs(posX-target.posX)<23040)
				{					
					if(target.posX>>8<180)
					{posX=target.posX+23040;if(posX>>8>230)posX=58880;}
					else {posX=target.posX-23040;if(posX>>8<10)posX=2560;}
				}
				// State 8 leads to taunt state 9, and then to state 3, which fires spawnId.
				setBehavior(9);
				setAnim(animTaunt);
				return;
			}
		}
		else if(state==9)
		{
			if(!isInFront(GameWorld.hero))turnBack();
			if(sprite.hasStatus(4))
			{
				setBehavior(3);
				setAnim(animAttack2);
				return;
			}
		}
		else if(state==10)
		{			
			if(sprite.hasStatus(4))
			{
				setBehavior(6);
				setAnim(animCounter);
				return;
			}
		}
		else if(state==11)
		{		
			// Enrage state 11 leads to the summoning state 12.
			if(sprite.hasStatus(4))
			{
				setBehavior(12);
				setAnim(animRetreat);
				return;
			}
		}
		else if(state==12)
		{		
			// wait while any spawned minion is still alive
			for(int j=GameWorld.activeHead;j!=-1;j=GameWorld.nextActor[j])
			{				
				Entity entity=GameWorld.actors[j];
				// The wait applies only once spawnBlocked is set; it holds while any type-105
				// EnemyCharacter lacks the event -2147483616.
				if(entity instanceof EnemyCharacter&&ObjectTypes.typeIds[entity.typeId]==105&&!entity.testEvent(-2147483616)&&spawnBlocked)
					return;
			}			
			if(spawnBlocked){cycleIndex=-1;spawnBlocked=false;}			
			// Trace from cycleIndex -1: two frames spawn at the right then the left view edge
			// (cycleCount 1, 2), the third sets spawnBlocked; after the wait, two more spawns
			// follow (3, 4), then another block, and the next pass reaches cycleCount 5 and goes
			// to state 13.
			cycleIndex++;
			if(cycleIndex>=2){spawnBlocked=true;return;}			
			cycleCount++;
			if(cycleCount>=5){moveCount=0;cycleCount=0;cycleIndex=-1;spawnBlocked=false;setBehavior(13);setAnim(animSummon);return;}
			x=cycleCount%2==0?Camera.viewRect[0]<<8:Camera.viewRect[2]<<8;
			// Precedence makes this (Camera.targetY+80)<<8.
			y=Camera.targetY+80<<8;
			spawn(spawnSprite,x,y,facing()==-1);
			spawnCount++;
			System.out.println("aaaaaaaaa_test ----"+spawnCount);
		}
		else if(state==13)
		{		
			if(sprite.hasStatus(4))
			{
				setBehavior(0);
				setAnim(animIdle);
				// Returning to phase 1 re-enables the HP-band checks for the next unused band.
				phase=1;
			}
		}		
	}
	
	public final void updateSummoner()
	{
		if(testEvent(1074266112))
		{
			// Setup loads the tier, the three HP percentages and the three minion ids, and clears
			// all summon flags; moveRepeats 3 sets the number of walk loops before the first
			// decision.
			clearEvent(1074266112);
			setTier(getParam(16399));
			stats[35]=getParam(16400);
			hpPhase1=getParam(16401);
			hpPhase2=getParam(16403);
			hpPhase3=getParam(16405);
			minion1Id=getParam(16402);
			minion2Id=getParam(16404);
			minion3Id=getParam(16406);
			setBehavior(1);
			setAnim(1);
			Settings.setMaxHp(stats[1]);
			minion=null;
			altToggle=false;
			moveRepeats=3;
			summon1Pending=false;
			summon2Pending=false;
			summon3Pending=false;
			summonExtraPending=false;
			inPhase1=true;
			inPhase2=false;
			inPhase3=false;
			extraAttack=false;
			phase1Summon=false;
			phase2Summon=false;
			phase3Summon=false;
		}
		Settings.setHp(stats[0]);
		fillBox(2,scratchRect);
		GameWorld.hero.fillBox(1,tmpBoxB);
		// Contact damage is checked every frame, from this enemy's box 2 against the hero's box 1.
		if(MathUtil.overlaps(scratchRect,tmpBoxB)&&GameWorld.hero.tryHit(stats[4]))
		{
			GameWorld.hero.setBehavior(5);
			GameWorld.hero.setAnim(0);
		}
		// The summoner only takes damage in state 1, and only when tryHit accepts the hit.
		if(state==1&&testEvent(1074790400)&&tryHit(GameWorld.hero.stats[4]))
		{
			if(stats[0]<=0)
			{
				setBehavior(7);
				setAnim(9);
			}
			else
			{
				setBehavior(0);
				setAnim(0);
			}
			clearEvent(1074790400);
		}
		if(2==state&&minion!=null&&sprite.hasStatus(4))
			clearEvent(-2147483640);
		// Each pending minion is activated, has its events and actor data set, faces 1, and gets
		// one update at once; if no actor is returned, minion stays null and the summoner carries
		// on.
		if(summon1Pending)
		{
			summon1Pending=false;
			minion=GameWorld.getOrActivateActor(minion1Id);
			if(minion!=null)
			{
				minion.raiseEvent(-2147483640);
				minion.clearEvent(-2147483646);
				minion.clearEvent(-2147483616);
				Entity.setActorData(minion.actorId,2,minion.modeData);
				minion.setFacing(1);
				if(minion.hasFlag(8))minion.settleOnFloor();
				minion.update();
			}
		}
		if(summon2Pending)
		{
			summon2Pending=false;
			minion=GameWorld.getOrActivateActor(minion2Id);
			if(minion!=null)
			{
				minion.raiseEvent(-2147483640);
				minion.clearEvent(-2147483646);
				minion.clearEvent(-2147483616);
				Entity.setActorData(minion.actorId,2,minion.modeData);
				minion.setFacing(1);
				if(minion.hasFlag(8))minion.settleOnFloor();
				minion.update();
			}
		}
		if(summon3Pending)
		{
			summon3Pending=false;
			minion=GameWorld.getOrActivateActor(minion3Id);
			if(minion!=null)
			{
				minion.raiseEvent(-2147483640);
				minion.clearEvent(-2147483646);
				minion.clearEvent(-2147483616);
				Entity.setActorData(minion.actorId,2,minion.modeData);
				minion.setFacing(1);
				if(minion.hasFlag(8))minion.settleOnFloor();
				minion.update();
			}
		}
		if(summonExtraPending)
		{
			summonExtraPending=false;
			// The extra actor is not kept in minion, so the summoner never waits for it.
			Entity extra=GameWorld.getOrActivateActor(getParam(16407));
			if(extra!=null)
			{
				extra.raiseEvent(-2147483640);
				extra.clearEvent(-2147483646);
				extra.clearEvent(-2147483616);
				Entity.setActorData(extra.actorId,2,extra.modeData);
			}
		}
		// while a summoned minion lives the summoner only waits for its death
		if(minion!=null)
		{
			// When the minion dies, it is removed and deactivated, and the summoner goes to state
			// 3, whose end puts it back into state 1.
			if(minion.stats[0]<=0)
			{
				minion.remove(false);
				minion.deactivate();
				minion=null;
				raiseEvent(-2147483640);
				setBehavior(3);
				setAnim(3);
			}
			return;
		}
		if(state==0)
		{
			if(sprite.hasStatus(4))
			{
				// posY snaps to one of two rows depending on the hero's posY; rolls above 80 walk
				// and all others go to state 5.
				if(GameWorld.hero.posY>52992)
					posY=56320;
				else posY=30720;
				if(MathUtil.randomInt(0,100)>80)
				{
					setBehavior(1);
					setAnim(1);
					return;
				}
				setBehavior(5);
				setAnim(5);
				return;
			}
		}
		else if(state==1)
		{
			// The walk animation replays moveRepeats times, each time at posY 56320; with 3, the
			// fourth finish leads to the decision below.
			if(moveRepeats>0)
			{
				if(sprite.hasStatus(4))
				{
					posY=56320;
					setBehavior(1);
					setAnim(1);
					moveRepeats--;
				}
				return;
			}
			if(sprite.hasStatus(4))
			{
				if(inPhase1)
				{
					// Percent of max HP: with hpPhase1 70 and stats[1] 1000, HP at or below 700
					// summons minion 1 through state 2.
					if(stats[0]<=hpPhase1*stats[1]/100)
					{
						inPhase1=false;
						phase1Summon=true;
						inPhase2=true;
						setBehavior(2);
						setAnim(2);
						return;
					}
					setBehavior(4);
					setAnim(4);
				}
				if(inPhase2)
				{
					// Phase 2 also ends when HP has risen back above the hpPhase1 percentage.
					if(stats[0]<=hpPhase2*stats[1]/100||stats[0]>hpPhase1*stats[1]/100)
					{
						inPhase2=false;
						inPhase3=true;
						phase2Summon=true;
						setBehavior(2);
						setAnim(2);
						return;
					}
					if(MathUtil.randomInt(0,100)>70)
					{
						setBehavior(4);
						setAnim(4);
					}
					else
					{
						setBehavior(5);
						setAnim(5);
					}
				}
				if(inPhase3)
				{
					if(stats[0]<=hpPhase3*stats[1]/100||stats[0]>hpPhase2*stats[1]/100)
					{
						inPhase3=false;
						phase3Summon=true;
						setBehavior(2);
						setAnim(2);
						return;
					}
					if(MathUtil.randomInt(0,100)>50)
					{
						setBehavior(4);
						setAnim(4);
					}
					else
					{
						extraAttack=true;
						setBehavior(6);
						setAnim(6);
					}
				}
				// With HP positive and at or below the hpPhase3 percentage, this replaces any
				// choice made above with state 4, 5 or 6.
				if(stats[0]>0&&stats[0]<=hpPhase3*stats[1]/100)
				{
					if(MathUtil.randomInt(0,100)>80)
					{
						setBehavior(4);
						setAnim(4);
						return;
					}
					// Two separate rolls, so state 5 needs the first to be at most 80 and the
					// second above 60.
					if(MathUtil.randomInt(0,100)<=80&&MathUtil.randomInt(0,100)>60)
					{
						setBehavior(5);
						setAnim(5);
						return;
					}
					extraAttack=true;
					setBehavior(6);
					setAnim(6);
					return;
				}
			}
		}
		else if(state==2)
		{
			if(sprite.hasStatus(4))
			{
				clearEvent(-2147483640);
				// Only one pending summon is set per finish, in the order phase 1, 2, 3; it is
				// carried out on the next call.
				if(phase1Summon)
				{
					summon1Pending=true;
					phase1Summon=false;
					return;
				}
				if(phase2Summon)
				{
					summon2Pending=true;
					phase2Summon=false;
					return;
				}
				if(phase3Summon)
				{
					summon3Pending=true;
					phase3Summon=false;
					return;
				}
			}
		}
		else if(state==3)
		{
			if(sprite.hasStatus(4))
			{
				posY=56320;
				setBehavior(1);
				setAnim(1);
				return;
			}
		}
		else if(state==4)
		{
			if(sprite.hasStatus(4))
			{
				// The summoner reappears 25600 units to one side of the hero, chosen at random,
				// then plays state 3.
				if(MathUtil.randomInt(0,100)>50)
				{
					setFacing(1);
					posX=GameWorld.hero.posX-25600;
				}
				else
				{
					setFacing(-1);
					posX=GameWorld.hero.posX+25600;
				}
				setBehavior(3);
				setAnim(3);
				moveRepeats=3;
				return;
			}
		}
		else if(state==5)
		{
			if(sprite.hasStatus(4))
			{
				posY=56320;
				setBehavior(1);
				setAnim(1);
				moveRepeats=3;
				// altToggle flips each time state 5 or 6 ends.
				if(altToggle)
				{
					altToggle=false;
					return;
				}
				altToggle=true;
				return;
			}
		}
		else if(state==6)
		{
			if(extraAttack)
			{
				// Set on the first frame of state 6 and turned into summonExtraPending, so the
				// extra actor is activated on the next call.
				summonExtraPending=true;
				extraAttack=false;
			}
			if(sprite.hasStatus(4))
			{
				posY=56320;
				setBehavior(1);
				setAnim(1);
				// After state 6, the walk plays five more loops instead of three.
				moveRepeats=5;
				if(altToggle)
				{
					altToggle=false;
					return;
				}
				altToggle=true;
				return;
			}
		}
		else if(state==7)
		{
			// The event is raised on every frame of the dying state, until the animation ends and
			// the summoner is removed.
			raiseEvent(1075838976);
			sprite.setStatus(8);
			if(sprite.hasStatus(4))
				remove(false);
		}
	}
	
	public final void updatePatrol()
	{
		if(testEvent(1074266112))
		{
			clearEvent(1074266112);
			stats[35]=getParam(16402);
			turnRange=getParam(16400);
			setTier(getParam(16399));
			// A positive turnRange starts in state 2, which has no handler here, so the patrol
			// keeps that state until hit.
			if(turnRange>0)
			{
				setBehavior(2);
				setAnim(2);
			}
			else
			{
				setBehavior(1);
				setAnim(1);
			}
		}
		// velX already points along the facing (Entity.setAnim, setFacing), so it is added either way.
		posX+=velX;
		checkFacing(turnRange);
		fillBox(1,scratchRect);
		GameWorld.hero.fillBox(2,tmpBoxB);
		// On a hit, the hero is pushed 7680 units away from the patrol and its behavior is set to
		// 5.
		if(isNear(GameWorld.hero)&&GameWorld.hero.tryHit(stats[4]))
		{
			if(GameWorld.hero.posX>posX)
				GameWorld.hero.posX+=7680;
			else GameWorld.hero.posX-=7680;
			GameWorld.hero.setBehavior(5);
			GameWorld.hero.setAnim(0);
		}
		if(testEvent(1074790400)&&tryHit(GameWorld.hero.stats[4]))
		{
			if(stats[0]<=0)
			{
				setBehavior(3);
				setAnim(3);
			}
			else
			{
				setBehavior(0);
				setAnim(0);
			}
			clearEvent(1074790400);
		}
		if(state==0)
		{
			if(sprite.hasStatus(4))
			{
				setBehavior(1);
				setAnim(1);
			}
		}
		else if(state==1)
		{
			// Without turnRange, the patrol stays in state 1.
			if(sprite.hasStatus(4)&&turnRange>0)
			{
				setBehavior(2);
				setAnim(2);
			}
		}
		else if(state==3)
		{
			// The event is raised while the death animation is starting, and the patrol is removed
			// when it ends.
			if(sprite.isStarted())
				raiseEvent(1075838976);
			if(sprite.hasStatus(4))
				remove(false);
		}
	}
	
	/**
	 * Alternates action 0 and 1 as each animation ends; during action 1 the hero is hit on key
	 * steps, with parameter 16399 as damage.
	 */
	public final void updateStrike()
	{
		if(action==0)
		{
			if(sprite.hasStatus(4))
				setAnim(1);
		}
		else if(action==1)
		{
			if(inRange(GameWorld.hero)&&atKeyStep()&&GameWorld.hero.tryHit(getParam(16399)))
				GameWorld.hero.setAnim(0);
			if(sprite.hasStatus(4))
				setAnim(0);
		}
	}
	
	public final void updateDash()
	{
		// Action 6 is a fired projectile that integrates its own acceleration and velocity, hits
		// the hero once and then disappears.
		if(action==6)
		{
			if(testEvent(1074266112))
			{
				clearEvent(1074266112);
				return;
			}				
			velX+=(accelX);
			velY+=(accelY);
			posX+=velX;
			posY+=velY;
			if(isNear(GameWorld.hero))
			{
				if(GameWorld.hero.tryHit(stats[4]))
					GameWorld.hero.setAnim(0);
				remove(false);
			}
			if(outsideView(10,10))
				remove(false);
			return;
		}
		else if(testEvent(1074266112))
		{
			short keyIndex=getParam(16410);
			setSprite(keyIndex);
			stats[35]=getParam(16404);
			setTier(keyIndex);
			clearEvent(1074266112);
			setBehavior(0);
			randomizeOffsets();
			// HP is forced to 10 after setTier, keeping only the tier's damage.
			stats[1]=stats[0]=10;				
			activated=true;
			return;
		}
		if(testEvent(1074790400))
		{
			if(stats[0]<=0)
			{
				setBehavior(4);
				setAnim(5);				
			}
			else setBehavior(5);
			clearEvent(1074790400);	
		}		
		Entity target=GameWorld.hero;
		target.fillBox(1,scratchRect);		
		// Center of the hero's box 1, in fixed point.
		int targetX=((scratchRect[0]+scratchRect[2])/2)<<8;
		int targetY=((scratchRect[1]+scratchRect[3])/2)<<8;
		// The goal is params[2] pixels to the side the enemy is already on, and two thirds of
		// params[3] above the player's bottom edge. For example, with params[3]=105 that is 70
		// pixels up.
		int x=(targetX+((posX<=targetX?-params[2]:params[2])<<8));
		int y=((scratchRect[3]<<8)-(((params[3]*2)/3)<<8));		
		int speed=4;
		raiseEvent(-2147483392);
		if(stats[0]>0)faceTarget(target);		
		timer++;		
		// Beyond the 80,80 margin, the state logic and the final movement are both skipped, so the
		// enemy freezes in place.
		if(outsideView(80,80))return;
		if(state==0)
		{
			int distance=MathUtil.distance(x-posX,y-posY);
			// Arrival means the remaining distance is at most one step plus 256 (1 px); it fires
			// only when the target is alive and timer is at least 20.
			if(distance<=MathUtil.distance(velX,velY)+256)
			{
				if(target.stats[0]>0&&timer>=20)
				{
					setBehavior(9);
					velY=velX=accelX=accelY=0;
				}
			}
			else if(target.posY>posY&&target.velY<0){accelX=velX=accelY=velY=0;}
			else
			{
				int angle=MathUtil.angleTo(x-posX,y-posY);
				// Speed 4 along the angle, shifted into fixed point.
				velX=MathUtil.velocityX(speed,angle)<<8;
				velY=MathUtil.velocityY(speed,angle)<<8;
			}
		}		
		else if(state==4)
		{
			if(testEvent(1075838976))
			{
				remove(false);					
				return;
			}
			else if(sprite.hasStatus(4))
			{
				raiseEvent(1075838976);					
				return;
			}
			else if(outsideView(10,10))
			{
				remove(false);					
				return;
			}			
		}
		else if(state==9)
		{
			if(timer>=15)
			{
				setBehavior(3);
				setAnim(4);
			}
		}
		else if(state==5)
		{
			if(sprite.hasStatus(4))
			{
				setBehavior(0);
				setAnim(3);
			}
		}
		else if(state==3)
		{
			fillBox(2,scratchRect);
			// Spawns only when box 2 has non-zero width and height.
			if(scratchRect[0]!=scratchRect[2]&&scratchRect[1]!=scratchRect[3])				
			{
				int angle=MathUtil.angleTo(targetX-(scratchRect[0]<<8),targetY-(scratchRect[1]<<8));
				Entity entity=spawn(getParam(16438),scratchRect[0]<<8,scratchRect[1]<<8,facing()==-1);
				if(entity!=null)
				{
					// x uses speed 17 and y uses 27, so the shot does not fly exactly along the
					// aimed angle.
					entity.velX=(MathUtil.velocityX(17,angle)<<8);
					entity.velY=(MathUtil.velocityY(27,angle)<<8);					
					System.arraycopy(stats,0,entity.stats,0,stats.length);
					entity.stats[6]=entity.stats[0]=0;
					entity.activated=true;					
				}
			}
			if(sprite.hasStatus(4))
			{
				setBehavior(0);
				setAnim(3);
				// New offsets after each shot change the next hover point.
				randomizeOffsets();
			}
		}
		// Shared integration for all non-projectile states: acceleration is added into velocity,
		// then velocity into position.
		velX+=(accelX);
		velY+=(accelY);
		posX+=velX;
		posY+=velY;
	}
	
	public final void randomizeOffsets()
	{
		// Hover offsets are 70 and 110 pixels, each shifted by MathUtil.randomInt(-20,20).
		params[2]=70+MathUtil.randomInt(-20,20);
		params[3]=110+MathUtil.randomInt(-20,20);
	}
	
	/**
	 * For each other actor with flag 32, velX temporarily includes carrierVelX. If checkTarget
	 * then reports contact, stepBack is called and the added speed stays; otherwise it is taken
	 * back off.
	 */
	public final void pushOthers()
	{
		for(int j=GameWorld.activeHead;j!=-1;j=GameWorld.nextActor[j])
		{
			Entity entity;
			if((entity=GameWorld.actors[j])==this)continue;
			if(entity.hasFlag(32))
			{				
				if(carrierVelX!=0)velX+=carrierVelX;
				if(entity!=this&&checkTarget(entity))
					stepBack();				
				else if(carrierVelX!=0)velX-=carrierVelX;
			}				
		}
	}
	
	// stats[0] is current HP, stats[1] maximum HP, stats[4] damage
	private void setTier(int keyIndex)
	{
		// Keys that are not listed leave stats unchanged; key 100 gives 5000000 HP and zero
		// damage.
		switch(keyIndex)
		{	
			case 1:{stats[1]=stats[0]=400;stats[4]=5;stats[5]=0;break;}
			case 2:{stats[1]=stats[0]=800;stats[4]=30;stats[5]=0;break;}	
			case 3:{stats[1]=stats[0]=1000;stats[4]=40;stats[5]=0;break;}	
			case 4:{stats[1]=stats[0]=1500;stats[4]=60;stats[5]=0;break;}	
			case 5:{stats[1]=stats[0]=2000;stats[4]=60;stats[5]=0;break;}	
			case 6:{stats[1]=stats[0]=3000;stats[4]=80;stats[5]=0;break;}	
			case 7:{stats[1]=stats[0]=5000;stats[4]=100;stats[5]=0;break;}	
			case 8:{stats[1]=stats[0]=8000;stats[4]=120;stats[5]=0;break;}	
			case 9:{stats[1]=stats[0]=10000;stats[4]=150;stats[5]=0;break;}	
			case 10:{stats[1]=stats[0]=15000;stats[4]=200;stats[5]=0;break;}	
			case 11:{stats[1]=stats[0]=30000;stats[4]=200;stats[5]=0;break;}	
			case 12:{stats[1]=stats[0]=40000;stats[4]=200;stats[5]=0;break;}	
			case 13:{stats[1]=stats[0]=50000;stats[4]=200;stats[5]=0;break;}	
			case 14:{stats[1]=stats[0]=60000;stats[4]=200;stats[5]=0;break;}	
			case 15:{stats[1]=stats[0]=70000;stats[4]=200;stats[5]=0;break;}	
			case 16:{stats[1]=stats[0]=80000;stats[4]=250;stats[5]=0;break;}	
			case 17:{stats[1]=stats[0]=90000;stats[4]=250;stats[5]=0;break;}	
			case 18:{stats[1]=stats[0]=100000;stats[4]=300;stats[5]=0;break;}	
			case 19:{stats[1]=stats[0]=150000;stats[4]=350;stats[5]=0;break;}	
			case 20:{stats[1]=stats[0]=200000;stats[4]=350;stats[5]=0;break;}	
			case 100:{stats[1]=stats[0]=5000000;stats[4]=0;stats[5]=5;break;}
			case 101:{stats[1]=stats[0]=100;stats[4]=100;stats[5]=0;break;}
			case 102:{stats[1]=stats[0]=500;stats[4]=20;stats[5]=10;break;}
		}
	}	
}
