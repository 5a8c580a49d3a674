/*
 * Keeps every type-4 map entity of a level in parallel per-slot arrays, driven by static per-type
 * animation and action tables that load() reads once from GameScreen.resourceStream. The
 * constructor sizes the arrays from the level, and init() places the entities. Each frame update()
 * culls slots to the view, runs sight and hit checks against the player and marks overlaps. tick()
 * then advances animation records and motion, reading the visibleBits and doneBits that update()
 * just filled. Bit sets store slot i as bit i&7 of byte i>>3, and matched action records are
 * applied through the same tables at offset 69.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class BattleField {
	/**
	 * Per type id 0 to 9: a draw offset added to the entity position, then two size bytes read in
	 * that order.
	 */
	public static byte[] offsetX,offsetY,hitHeight,hitWidth;
	/**
	 * variantCount and variantStart bound each type's slice of the 16 action records, and bit n of
	 * flags enables action kind n for that type.
	 */
	public static byte[] variantCount;
	public static short[] flags;
	public static short[] variantStart;
	/**
	 * Eight entries per type, indexed (type<<3)+kind: frameTable gives the first animation record
	 * of that kind and frameCounts its length, which wraps subKind.
	 */
	public static byte[] frameCounts;
	public static short[] frameTable;
	/**
	 * Indexed by animation record (0 to 68): sprite index and duration in ticks.
	 */
	public static byte[] tileIds;
	public static byte[] durations;
	/**
	 * One entry per action record: the action kind to match, the entity kind it applies to, and a
	 * subKind to match, where a negative value matches any subKind.
	 */
	public static byte[] kinds;
	public static byte[] categories;
	public static byte[] params;
	/**
	 * Entries 0 to 68 follow the animation records and entries 69 to 84 follow action records 0 to
	 * 15.
	 */
	private static byte[] nextTypes;
	private static byte[] actionFlags;
	private static byte[] speedX;
	private static byte[] speedY;
	private static byte[] stateRules;
	private static byte[] signFlags;
	
	/**
	 * activeBits marks placed slots and visibleBits marks slots within the view. doneBits marks
	 * slots touching the player this frame, flagBits marks slots that detected the player last
	 * update, and attackBits marks a running attack or hazard.
	 */
	public byte count;
	public byte[] activeBits;
	public byte[] doneBits;
	public byte[] flagBits;
	public byte[] visibleBits;
	public byte[] attackBits;
	public int[] posX;
	public int[] posY;
	public byte[] kind;
	public byte[] subKind;
	public byte[] direction;
	public byte[] tickCount;
	
	public Stage stage;
	private SpriteSet tiles;
	private LevelData level;
	private Player turn;
	
	/**
	 * Each type takes 33 bytes: four offset and size bytes, eight frame counts, eight shorts, a
	 * byte and two shorts. Any exception is swallowed, so a short stream leaves the remaining
	 * entries zero.
	 */
	public static void load(){
		offsetX=new byte[10];
		offsetY=new byte[10];
		hitHeight=new byte[10];
		hitWidth=new byte[10];
		frameCounts=new byte[10<<3];
		frameTable=new short[10<<3];
		variantCount=new byte[10];
		flags=new short[10];
		variantStart=new short[10];
		tileIds=new byte[69];
		durations=new byte[69];
		kinds=new byte[16];
		categories=new byte[16];
		params=new byte[16];
		nextTypes=new byte[69+16];
		actionFlags=new byte[69+16];
		speedX=new byte[69+16];
		speedY=new byte[69+16];
		stateRules=new byte[69+16];
		signFlags=new byte[69+16];
		DataInputStream reader=GameScreen.resourceStream;
		try{
			for(int i=0;i<10;i++){
				offsetX[i]=reader.readByte();offsetY[i]=reader.readByte();hitHeight[i]=reader.readByte();hitWidth[i]=reader.readByte();
				for(int j=0;j<8;j++){
					frameCounts[j+(i<<3)]=reader.readByte();
				}
                for(int j=0; j < 8; j++) {
                    frameTable[j+(i<<3)]=reader.readShort();
                } 
				variantCount[i]=reader.readByte();flags[i]=reader.readShort();variantStart[i]=reader.readShort();
			}
			// The stream order differs from the declaration order: durations come before tileIds,
			// and the tail of each six-table block comes only after the action records.
			reader.readFully(durations);reader.readFully(tileIds);
			reader.readFully(nextTypes,0,69);reader.readFully(actionFlags,0,69);reader.readFully(speedX,0,69);reader.readFully(speedY,0,69);reader.readFully(stateRules,0,69);reader.readFully(signFlags,0,69);
			reader.readFully(kinds);reader.readFully(categories);reader.readFully(params);
			reader.readFully(nextTypes,69,16);reader.readFully(actionFlags,69,16);reader.readFully(speedX,69,16);reader.readFully(speedY,69,16);reader.readFully(stateRules,69,16);reader.readFully(signFlags,69,16);
		}catch(Exception e){}
	}
	/**
	 * For example, type 4 with kind 2 reads frameTable[34].
	 */
	public static int frameAt(int a,int b){
		return frameTable[(a<<3)+b];
	}
	public static boolean hasFlag(int type,int flag){
		return (flags[type]&(1<<flag))>0;
	}
	
	/**
	 * Bit sets get count/8+1 bytes, so 16 slots take 3 bytes.
	 */
	public BattleField(Stage st){
		stage=st;
		tiles=st.spriteSet;level=st.levelMap;
		turn=st.player;
		count=level.counts[4];
		activeBits=new byte[count/8+1];
		doneBits=new byte[count/8+1];
		visibleBits=new byte[count/8+1];
		flagBits=new byte[count/8+1];
		attackBits=new byte[count/8+1];
		kind=new byte[count];
		subKind=new byte[count];
		posX=new int[count];
		posY=new int[count];
		direction=new byte[count];
		tickCount=new byte[count];
		allocate();
	}
	/**
	 * Slots come from map entries of type 4 only, and a slot with no such entry stays inactive.
	 * Positions come from the entry index i, multiplied by 16, while kinds come from the slot
	 * index.
	 */
	public void init(){
		Stage.clearBits(activeBits);
		int slot=0;
		for(int i=0;i<level.entryCount;i++){
			short idx=level.entries[i];
			if(level.types[idx]!=4) continue;
			slot=level.slots[idx];
			Stage.clearBit(attackBits,slot);
			kind[slot]=level.startKinds[slot];
			subKind[slot]=level.startSubKinds[slot];
			posX[slot]=level.startX[i]<<4;posY[slot]=level.startY[i]<<4;
			Stage.setBit(activeBits,slot);
		}
	}
	
	public void draw(Graphics g){
		// drawOrder -2 draws the player under every entity and -1 draws it over all of them. Any
		// other value draws it right after that slot.
		if(turn.drawOrder==-2) turn.draw(g);
		int offX=stage.view.scrollX(0);int offY=stage.view.scrollY(0);
		int i=0;
		int mod=0;
		int frame=0;byte id=0;
		int x,y,offY2,pos;byte a;
		while(i<count){
			// mod tracks i&7 incrementally, so the bit test needs no division.
			if((activeBits[i>>3]&(1<<mod))!=0 && (visibleBits[i>>3]&(1<<mod))!=0){
				id=level.typeIds[i];
				frame=frameAt(id,kind[i]);
				a=tileIds[frame+subKind[i]];
				x=posX[i]+offX+offsetX[id];y=posY[i]+offY+offsetY[id];
				// Sprites are anchored at bottom centre: a 16x32 sprite at (100,200) is drawn from
				// (92,168).
				pos=x-(tiles.widths[a]>>1);offY2=(y-stage.spriteSet.heights[a]);
				tiles.drawSprite(g,pos,offY2,direction[i]==0?0:DirectGraphics.FLIP_HORIZONTAL,a);
				// Overlays appear only while the attack bit is set. For type 4, bit 1 of the
				// per-tick counter facing switches the colour every two ticks, and kind picks a 38
				// px bar going down, right or left.
				if(!Stage.isBitClear(attackBits,i)){
					switch(id){
					case 4:
						if((facing[i]&0x2)>0)g.setColor(0xff);
						else g.setColor(0xffff);
						switch(kind[i]){
						case 0:
							g.fillRect(pos+8 ,offY2+10,2,38);break;
						case 1:
							g.fillRect(pos+10,offY2+7,38,2);break;
						case 2:
							g.fillRect(pos+6-38 ,offY2+7,38,2);break;
						}
						break;
					case 1:
						g.setColor(0xffffaa);
						if(direction[i]==0){
							// A 16 px line that moves 8 px further out for each counter tick.
							g.drawLine(pos+facing[i]*8+8 , offY2+5 , pos+facing[i]*8+8+16, offY2+5);
						}else{
							g.drawLine(pos-facing[i]*8-8 , offY2+5,pos-facing[i]*8+8 , offY2+5);
						}
						break;
					case 9:
						g.setColor(0xff0000);
						// Fills from the screen's left edge up to the entity at a height of 16 px.
						g.fillRect(0,offY2,pos,16);
						
						break;
					case 5:
						// animState gives the sweep offset of the triangle tip, which type 5's
						// counter moves back and forth.
						drawArrow(g,i,pos+8,offY2+11,36,animState[i],0x7900ff00);
						break;
					}
				}
			}
			if(i==turn.drawOrder) turn.draw(g);
			i++;mod++;mod&=7;
		}
		if(turn.drawOrder==-1) turn.draw(g);
	}
	private boolean canSee(int a,int id,int sign,int down,int up,int pos,int offY2,int minY){
		boolean flag=false;
		// Player states 0x1c, 0x10 and 0x11, or an entity in kind 6, end the check at once.
		if(turn.state==0x1c) return flag;
		if(turn.state==0x10) return flag;
		if(turn.state==0x11) return flag;
		if(kind[a]==6) return flag;
		if(turn.state==0xe || turn.state==0xf){
			switch(turn.phase){
			// triggered limits a takedown to one per player action: phase 0 rearms it, and phase 1
			// downs an entity whose base matches the player's feet when the player stands on the
			// side set by the player's direction.
			case 0:turn.triggered=false;break;
			case 1:
				if(!turn.triggered && turn.baseY==posY[a]+offsetY[id] && kind[a]!=0
				&& ((turn.direction==0 && sign<pos)||(turn.direction==2 && sign>pos))
				){
					setState(a,6,2);
					stage.kills++;
					direction[a]=(byte)turn.direction;
					turn.triggered=true;
				}break;
			}
		}
		// Sight reaches 64 px ahead: direction 2 looks toward lower x and direction 0 toward
		// higher x. An entity at 200 facing 2 sees a player at x 150.
		if(((sign<pos&&pos-sign<64&&direction[a]==2)||
			(sign>pos&&sign-pos<64&&direction[a]==0))
		){
			
			if(up<=offY2+8 || up>offY2+minY+8) return flag;//check height
			
			int ini=sign;
			int end=pos;
			// The tile row tested is at the player's vertical middle.
			int h=(up+down)>>1;
			if(sign>pos){
				end=sign;
				ini=pos;
			}
			//every tile between player and entity must be walkable
			for(int i=ini;i<end;i+=16){
				int col=stage.view.columnAt(i);
				int row=stage.view.rowAt(h);
				int k=stage.view.tileIndex(col, row);
				if(MapMetrics.walkable[k]!=1) return flag;
			}
			Stage.setBit(flagBits,a);
			flag=true;
			if(kind[a]==7 || kind[a]==4){
				stage.recordSpotted();
			}
			if(kind[a]==4){
				stage.world.fireSound.play();
				// subKind is folded into 0 to 5, then moved into the second group of six when the
				// player is 17 px tall or less. An odd result puts the player in state 0x10 and
				// adds one to countdown, and the third such hit sets deathCause 2.
				subKind[a]%=6;if(up-down<=17)subKind[a]+=6;
				if((subKind[a]&1)==1 && turn.state!=0x11 && turn.state!=0x10){
					turn.setState(0x10, 0);
					stage.countdown++;
					if(stage.countdown>=3) stage.deathCause=2;
				}
			}
		}
		return flag;
	}
	
	public void update(){
		Stage.clearBits(doneBits);
		// Every slot starts visible and is culled below, and type 9 is never culled.
		Stage.setAllBits(visibleBits);
		//player: x, top edge, bottom edge
		int sign=turn.aimX;
		int pos=turn.baseY-tiles.heights[turn.frameIndex()];
		int offX=turn.baseY;
		
		int i=0;
		int mod=0;
		byte id=0;
		int frame=0;int a=0;
		int x,y,offY2,pos2;byte minY;byte h;
		boolean flag=false;
		// View origin multiplied by 16 to match entity coordinates.
		int hb=stage.view.left<<4;int vb=stage.view.top<<4;
		while(i<count){
			if((activeBits[i>>3]&(1<<mod))!=0){
				id=level.typeIds[i];
				frame=frameAt(id,kind[i]);
				a=tileIds[frame + subKind[i]];
				x=posX[i];y=posY[i];minY=tiles.heights[a];h=tiles.widths[a];
				pos2=x+offsetX[id]-(h>>1);offY2=y+offsetY[id]-minY;
				if(id!=9){
					if(x+h<hb) Stage.clearBit(visibleBits,i);
					if(y+minY<vb) Stage.clearBit(visibleBits,i);
					if(x>hb+MapMetrics.width) Stage.clearBit(visibleBits,i);
					if(y>vb+MapMetrics.height) Stage.clearBit(visibleBits,i);
				}
				if(!Stage.isBitClear(visibleBits,i)){
					flag=false;
					switch(id){
					case 1:
						// The player's top edge goes in as down and the bottom edge as up.
						flag=canSee(i,id,sign,pos,offX,pos2,offY2,minY);
						break;
					case 4:
						if(!Stage.isBitClear(attackBits,i)){
							switch(kind[i]){
							// The hit boxes match the bars drawn in draw(). A vertical-bar hit
							// also pushes the player's x 8 px, to lower x when the player's
							// direction is 0.
							case 0:
								if((offY2+10+38>pos)&&(offY2+10<offX)){
									if((pos2+8-8<sign)&&(pos2+8+8>sign)){
										flag=true;
										turn.aimX-=8*(1-turn.direction);
									}
								}
								break;
							case 1:
								if((offY2+8>pos)&&(offY2+8<offX)){
									if((pos2+10<sign)&&(pos2+10+38>sign))flag=true;
								}
								break;
							case 2:
								if((offY2+8>pos)&&(offY2+8<offX)){
									if((pos2-38<sign)&&(pos2>sign))flag=true;
								}
								break;
							}
							if(flag){
								Stage.setBit(flagBits,i);
								// Adding 3 reaches the threshold at once, so any beam hit sets
								// deathCause 3 and releases the slot's map entry.
								stage.countdown+=3;
								if(stage.countdown>=3) stage.deathCause=3;
								releaseSlot(i);
							}
						}
						break;
					case 5:
						// The player's x must lie in a 6 px band at the sweep tip, and their body
						// must cover the 16 px above offY2+47.
						if(turn.state!=0x1c && !Stage.isBitClear(attackBits,i)){
							if(pos2+8+animState[i]+2<sign && pos2+8+animState[i]+8>sign
								 && offY2+11+52-16 >pos
							 	&& offY2+11+52-16-16<offX){
								Stage.setBit(flagBits,i);
								flag=true;
								stage.recordSpotted();
								releaseSlot(i);
							}
						}
						break;
					}
					// Bit 7 fires one "lost" action on the first update without detection after a
					// detected one, then the flag clears. Bit 4 fires on every update that
					// detects.
					if(!flag){
						if(Stage.isBitClear(flagBits,i)==false && hasFlag(id,7)){
							a=findEntry(i,id,7);
							if(a>=0) applyAction(i,a);
						}
						Stage.clearBit(flagBits,i);
					}else if(hasFlag(id,4)){
						a=findEntry(i,id,4);
						if(a>=0)applyAction(i,a);
					}
					// Overlap test with 7 px of horizontal slack. onOverlap and useOverlapped act only on
					// slots marked here.
					if(sign+7>=pos2 &&  offX>=offY2 && sign-7<=pos2+h && pos<=offY2+minY)
						Stage.setBit(doneBits,i);
				}
			}
			i++;mod++;mod&=7;
		}
	}
	public void setState(int id,int frame,int sub){
		kind[id]=(byte)frame;
		subKind[id]=(byte)sub;
		tickCount[id]=0;
	}
	/**
	 * frame is an animation record, or an action record plus 69. Bits 5 and 6 of actionFlags set,
	 * add or subtract the low five bits on subKind, and 0x60 leaves it unchanged. For example,
	 * 0x23 turns subKind 2 into 5, which wraps to 1 with a frame count of 4. A zero frame count
	 * skips the modulo.
	 */
	private void applyFrame(int i,int frame){
		kind[i]=nextTypes[frame];
		byte a=actionFlags[frame];
		switch(a&0x60){
		case 0x00:subKind[i]=(byte)(a&0x1f);break;
		case 0x20:subKind[i]+=a&0x1f;break;
		case 0x40:subKind[i]-=a&0x1f;break;
		}
		if(frameCounts[(level.typeIds[i]<<3)+kind[i]]>0)
			subKind[i]%=frameCounts[(level.typeIds[i]<<3)+kind[i]];
		tickCount[i]=0;
		applyMotion(i,frame);
	}
	private void applyMotion(int i,int frame){
		//direction
		switch(stateRules[frame]){
		case 0:direction[i]=0;break;
		case 2:direction[i]=2;break;
		// Rule 4 turns 0 into 2 and back, and rules not listed keep the current direction.
		case 4:direction[i]=(byte)(2-direction[i]);break;
		case 5:direction[i]=(byte)turn.direction;break;//same
		case 6:direction[i]=(byte)(2-turn.direction);break;//opposite
		case 7:direction[i]=(byte) ((posX[i]>turn.aimX)?2:0);break;//face player
		}
		//pos
		switch(speedX[frame]&0x60){
		case 0x00:
		// (1-direction) is +1 for direction 0 and -1 for 2. Modes 0x20 and 0x40 place the entity
		// relative to the player's x instead, so 0x23 with the player facing 0 at x 100 gives 103.
		case 0x60:posX[i]+=(speedX[frame]&0x1f)*(1-direction[i]);break;
		case 0x20:posX[i]=turn.aimX+(speedX[frame]&0x1f)*(1-turn.direction);break;
		case 0x40:posX[i]=turn.aimX-(speedX[frame]&0x1f)*(1-turn.direction);break;
		}
		byte a=speedY[frame];
		switch(a&0x60){
		case 0x00:
		// A small negative speed such as -2 (0xFE) has both mode bits set, so it falls in 0x60 and
		// is added as it is.
		case 0x60:posY[i]+=a;break;
		case 0x20:posY[i]=turn.baseY+(a&0x1f);break;
		case 0x40:posY[i]=turn.baseY-(a&0x1f);break;
		}
		if(signFlags[frame]<0) Stage.clearBit(attackBits,i);
		else{
			// Only a change from off to on resets the per-slot counter.
			if(Stage.isBitClear(attackBits,i)) facing[i]=0;
			Stage.setBit(attackBits,i);
		}
	}
	public void tick(){
		int i=0;
		int mod=0;
		int frame=0;byte id=0;
		while(i<count){
			if((activeBits[i>>3]&(1<<mod))!=0 && (visibleBits[i>>3]&(1<<mod))!=0){
				id=level.typeIds[i];frame=frameAt(id,kind[i])+subKind[i];
				tickCount[i]++;
				// A finished record is followed by the next one; otherwise the current record's
				// motion repeats. The limit checks below use the record read before any advance.
				if(tickCount[i]>=durations[frame]){
					applyFrame(i,frame);
				}else{
					applyMotion(i,frame);
				}
				if(speedY[frame]!=0)tryTrigger(i,id,speedY[frame]);
				if(speedX[frame]!=0)triggerChain(i,id);
				onOverlap(i,id);
				updateCounter(i,id);
			}
			i++;mod++;mod&=7;
		}
	}
	private void updateCounter(int i,int type){
		if(Stage.isBitClear(attackBits,i)) return;
		switch(type){
		case 1:facing[i]++;break;
		case 4:facing[i]++;break;
		case 5:
			animState[i]|=1;
			// animState stays odd and steps by 2 from 21 down to -31 and back. Its value picks
			// subKind 1 below -17, 3 above 7, and 2 otherwise.
			if(facing[i]>=0) {animState[i]+=2;if(animState[i]==21) facing[i]=-1;}
			else{animState[i]-=2;if(animState[i]==-31)facing[i]=1;}
			setState(i,1,2);
			if(animState[i]<-17){setState(i,1,1);}
			if(animState[i]>7){setState(i,1,3);}
			break;
		}
	}
	private void onOverlap(int i,int id){
		// Acts only on slots that update() marked as overlapping the player.
		if(Stage.isBitClear(doneBits,i)) return;
		switch(id){
		case 9:
			if(turn.state==0x1e) return;
			if(turn.state==0x11) return;
			turn.setState(0x1e,0);
			// Types 9 and 6 put the player in state 0x1e and set countdown to 11 with their own
			// deathCause.
			stage.countdown=11;
			stage.deathCause=3;
			stage.world.trapSound.play();
			break;
		case 0:
			if(turn.state==0x18 && turn.phase>=1){
				setState(i,1,0);
			}
			break;
		case 7:
			if(kind[i]==1){
				releaseSlot(i);
				setState(i,2,0);
				turn.aimX=posX[i]+8;
			}break;
		case 6:
			if(kind[i]==0) {
				setState(i,1,0);
				posY[i]-=8;
				turn.setState(0x1e,0);
				stage.countdown=11;
				stage.deathCause=4;
				stage.world.trapSound.play();
			}break;
		case 3:
			if(kind[i]==0 && turn.state==0xd){
				turn.setState(0x1c, 0);
				turn.aimX=posX[i]+8;
				// The player is then drawn right after this slot.
				turn.drawOrder=i;
			}break;
		}
	}
	private void triggerChain(int i,int type){
		if(!hasFlag(type,5)) return;
		int a=-1;
		// Range bounds are stored per slot and multiplied by 16. Reaching either bound runs the
		// type's bit-5 action, and posY is rounded down to a multiple of 16, so 37 becomes 32.
		int mi=level.rangeMin[i]<<4;
		if(posX[i]<=mi)a=findEntry(i,type,5);
		int ma=level.rangeMax[i]<<4;
		if(posX[i]>=ma)a=findEntry(i,type,5);
		if(a<0)return;
		applyAction(i,a);
		posY[i]&=0xfff0;
		
	}
	private void tryTrigger(int i,int type,int speedY){
		if(!hasFlag(type,6)) return;
		int a=-1;
		// The direction of movement picks the bound: moving up checks minY and moving down checks
		// maxY.
		if(speedY<0){
			int mi=level.minY[i]<<4;
			if(posY[i]<=mi)a=findEntry(i,type,6);
		}else{
			int ma=level.maxY[i]<<4;
			if(posY[i]>=ma)a=findEntry(i,type,6);
		}
		if(a<0)return;
		applyAction(i,a);
		posY[i]&=0xfff0;
	}
	private void applyAction(int i,int record){
		// Action record j uses entry 69+j of the shared state tables.
		record+=69;
		applyFrame(i,record);
	}
	
	public void onUse(int i,int type){
		switch(type){
		case 0:
			turn.setState(0x18, 0);
			turn.aimX=posX[i]+16;
			break;
		case 1:
			// Using a downed entity (kind 6) counts a knockout and clears the held slot; otherwise
			// the player holds the slot and is drawn after it.
			if(kind[i]==6){
				turn.heldSlot=-1;
				stage.knockouts++;
				break;
			}
			turn.setState(0x1b,0);
			turn.heldSlot=i;turn.drawOrder=i;
			break;
		}
	}
	/**
	 * Acts on at most one slot per call: the lowest-indexed one that is active, visible,
	 * overlapping, has flag bit 0 and has a matching action record. It returns that slot, or -1
	 * when none qualifies.
	 */
	public int useOverlapped(){
		int i=0;
		int mod=0;
		byte type=0;
		while(i<count){
			if((activeBits[i>>3]&(1<<mod))!=0 && (visibleBits[i>>3]&(1<<mod))!=0){
				type=level.typeIds[i];
				if(hasFlag(type,0)){
					if(!Stage.isBitClear(doneBits,i)){
						int a=findEntry(i,type,0);
						if(a>=0){
							applyAction(i,a);
							onUse(i,type);
							releaseSlot(i);
							return i;
						}
					}
				}
			}
			i++;mod++;mod&=7;
		}
		return -1;
	}
	private void releaseSlot(int slot){
		// A slot with no type-4 map entry is left as it is, and the entity arrays are not changed.
		int idx = level.findIndex(4, slot);
		if (idx < 0) {
            return;
        }
		level.clearEntry(idx);
	}
	private int findEntry(int index,int type,int action){
		byte count=variantCount[type];
		// Takes the first match in the type's slice: variantStart 3 with count 2 scans records 3
		// and 4.
		for(int i=0, j=variantStart[type];i<count;i++,j++){
			if(kinds[j]==action && categories[j]==kind[index]){
				if(params[j]<0) return j;
				else if(params[j]==subKind[index]) return j;
			}
		}
		return -1;
	}
	
	public int slotCount;
	public byte[] animState;
	public byte[] spare;
	public byte[] facing;
	public byte[] tmpBits;
	
	private void allocate(){
		// One more entry than count, so these arrays are longer than the other per-slot ones.
		slotCount=count+1;
		animState=new byte[slotCount];
		spare=new byte[slotCount];
		facing=new byte[slotCount];
		tmpBits=new byte[slotCount/8+1];
	}
	
	/**
	 * by0 and bx0 are the tip's x and y. offY moves the base sideways and offX moves it down, and
	 * the base is 10 px wide, drawn through the world's shared point arrays.
	 */
	private void drawArrow(Graphics g,int i,int by0,int bx0,int offX,int offY,int color){
		stage.world.pointX[0]=by0;
		stage.world.pointY[0]=bx0;
		stage.world.pointX[1]=stage.world.pointX[0]+offY;
		stage.world.pointY[1]=stage.world.pointY[0]+offX;
		stage.world.pointX[2]=stage.world.pointX[1]+10;
		stage.world.pointY[2]=stage.world.pointY[1];
		stage.world.directGraphics.fillTriangle(stage.world.pointX[0],stage.world.pointY[0], stage.world.pointX[1],stage.world.pointY[1], stage.world.pointX[2],stage.world.pointY[2],color);
	}
}
