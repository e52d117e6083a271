/*
 * Drives the player sprite. updateStats derives energy, attack and health from the level, and
 * updateState advances a charge meter and stage and assigns arm swings. canStep tests a box
 * against the 16 monster slots Game.sprites[2..17] and the map cells under it, consumeEnergy
 * handles energy loss, lives and knockback, and moveBy walks the player with tile-corner sliding.
 * One status bit word ties them together: updateState sets each arm's swing bit (512 left, 32768
 * right), and paint's drawArm draws that arm, calls canStep in mode 1 on its action frame and
 * clears the bit when the animation ends. Positions are 8.8 fixed point, so x >> 8 is pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class Player extends BaseSprite implements Steerable {
  int animFrame;
  int animPhase;
  int animTick;
  /**
   * Base damage of a player hit, recomputed by updateStats and passed to Game.calcDamage in
   * canStep.
   */
  private int attackPower;
  /**
   * Charge meter. Each updateState that finds status bit 8192 adds 15 while it is below 100, so it
   * can reach 114 (99 + 15). It then loses 1 per update while it is 15 or more.
   */
  int charge;
  int counter;
  /**
   * Set together with dir in moveBy and to 1 by setPosition; moveBy uses it to pick the shove
   * direction for a monster on contact.
   */
  int facing;
  /**
   * Separate sprites drawn beside the body by drawArm; applyArmFrames gives both the same sheet,
   * frames and palette.
   */
  BaseSprite leftArm;
  int maxEnergy;
  int maxHealth;
  BaseSprite rightArm;
  /**
   * Position copied whenever updateState reassigns arm swings.
   */
  int savedX;
  int savedY;
  /**
   * Knockback velocity set by consumeEnergy to ±3072 (12 pixels) and decayed per move in moveBy
   * while status bit 128 is set.
   */
  private int pushX;
  private int pushY;
  /**
   * Set to 8 by reset and counted down by each accepted moveBy.
   */
  int recoilTimer;

  /**
   * Arm anchor in 8.8 screen units, stored by updateState and read by paint and drawArm. It
   * shadows BaseSprite's field of the same name.
   */
  private int screenX;

  private int screenY;

  /**
   * Charge stage, stepped toward charge/5 in updateState and capped there. canStep sets it to 2 on
   * some mode-3 hits.
   */
  int stage;

  Player() {
    this.animFrame = 0;
    this.animPhase = 0;
    this.animTick = 0;
    this.leftArm = new BaseSprite();
    this.rightArm = new BaseSprite();
    // Both arm sprites exist from construction, so the code that later sets their sheets or frames
    // needs no null checks.
    this.dir = 1;
  }

  final public void setPosition(int[] pos)
   {
    // A null pos keeps the current position but still sets status bit 1 and facing 1. pos holds x
    // then y in 8.8 units.
    if(pos!=null) {
      this.posX = pos[0];
      this.posY = pos[1];
    }

    this.status = 1;
    this.facing = 1;
  }
  /**
   * Uses sheet and palette 4 when armed (forced, or stats[15] nonzero) and 2 otherwise, the same
   * for both arms. It then clears status bits 512 and 2048 (mask -2561), so no left-arm or shared
   * swing stays pending on the new frames.
   */
  public final void applyArmFrames(boolean forceArmed){
    int armType = 4;
    int paletteIndex = 4;
    boolean armed = forceArmed || Game.stats[15]!=0;
    if(!armed){
      armType = 2;
      paletteIndex = 2;
    }
    //set sheets
    leftArm.sheet = Game.imageSheets[armType];
    rightArm.sheet = Game.imageSheets[armType];
    //set frames
    leftArm.frames = (byte[])Game.frameBytes[armType];
    rightArm.frames = (byte[])Game.frameBytes[armType];

    //set palette
    leftArm.palette = (byte[])Game.paletteBytes[paletteIndex];
    rightArm.palette = (byte[])Game.paletteBytes[paletteIndex];
    this.leftArm.setPalette(-65536);
    this.rightArm.setPalette(-65536);
    this.status &= -2561;
  }
  /**
   * Returns to action 0 with no charge and recoilTimer 8. updateStats must run before the refill
   * so that energy stat 2 is set to the new maxEnergy.
   */
  public final void reset()
  {
    this.recoilTimer = 8;
    this.status |= 1;
    this.action = 0;
    this.charge = 0;
    this.lockTimer = 0;
    this.updateStats();
    Game.setStat(Game.stats,2,(short)this.maxEnergy);
  }

  final void updateStats()
  {
    // Example at level 3: maxEnergy 4, expNeeded 100*3*4 = 1200, attackPower 1 + 40/10 = 5 and
    // maxHealth 1 + 31/10 = 4, before the stat 13 and 14 bonuses.
    int level = Game.stats[1] & 255;
    this.maxEnergy = level + 1;
    int levelProduct = level * (level + 1);
    Game.expNeeded = 100 * levelProduct;
    // Sets gameFlags bit 2, the same bit this class sets after every write to the energy stat.
    Game.gameFlags |= 2;
    // Each stats[13] point adds 4 to attack, and each stats[14] point adds 6 to maxHealth.
    this.attackPower = 1 + (level * 12 + 4) / 10 + 4 * (Game.stats[13] & 255);
    this.maxHealth = 1 + (level * 9 + 4) / 10 + 6 * (Game.stats[14] & 255);
  }

  /**
   * Per-update step. It probes boxes 8..11 in mode 3 to choose the frame base and stage cap, moves
   * charge and stage, handles cancelling, starts the attack action once, and picks the arm
   * animation from the weapon and its level. It then hands swings to the arms and finally tests
   * the body's boxes 4..7 in mode 0.
   */
  final void updateState()
  {
    byte weapon = Game.stats[15];
    int maxStage = 0;
    int frameBase = 5;
    int boxLeft = this.posX + this.boxes[8];
    int boxTop = this.posY + this.boxes[9];
    int boxRight = this.posX + this.boxes[10];
    int boxBottom = this.posY + this.boxes[11];
    // A mode-3 hit here switches to frame base 195 with stage cap 2 and sets bit 262144. Otherwise
    // base 5 with cap 12 is used and the bit is cleared.
    if(this.canStep(boxLeft, boxTop, boxRight, boxBottom, null, 3)) {
      frameBase = 195;
      this.status |= 262144;
      maxStage = 2;
    } else {
      this.status &= -262145;
      maxStage = 12;
    }
    // Bit 8192 is a one-shot charge request. It is consumed here and adds 15 while charge is below
    // 100.
    if((this.status & 8192) != 0) {
      if(this.charge < 100) {
        this.charge += 15;
      }
      this.status &= -8193;
    }
    // The drain runs in the same call, so a request read from charge 0 leaves 14, not 15.
    if(this.charge >= 15) {
      --this.charge;
    }
    // While charging (bit 4096), stage moves at most one step per finished animation toward
    // charge/5. For example, charge 14 targets stage 2.
    if(BaseSprite.animationFinished(this) && (this.status & 4096) != 0) {
      if(this.stage < this.charge / 5) {
        ++this.stage;
      } else if(this.stage > this.charge / 5) {
        --this.stage;
      }
      if(this.stage < 0) {
        this.stage = 0;
      }
    }
    // Past the cap, base 195 drops both stage and charge to 0, while base 5 clamps stage to 12.
    if(this.stage > maxStage) {
      if(frameBase == 195) {
        this.stage = 0;
        this.charge = 0;
      } else {
        this.stage = maxStage;
      }
    }
    // Bit 1024 marks a full stage; the arm code then drives both arms together instead of
    // alternating.
    if(this.stage >= maxStage) {
      this.status |= 1024;
    } else {
      this.status &= -1025;
    }
    int cancel = 0;
    // Four animTable entries per stage, picked by dir. For base 5 and stage 2: 20 + 8 = 28, plus
    // dir.
    int frameOffset = (frameBase << 2) + (this.stage << 2);
    int bodyFrame = Game.animTable[frameOffset + this.dir] & 255;
    // A charge is cancelled when the animation ends with no charge left, or when any key in mask
    // 60 is down. Cancelling resets action, stage and charge, clears bits 262144, 4096, 1024, 256
    // and 32 (mask -267553), and returns before the arms are touched.
    if((this.status & 4096) != 0) {
      if(BaseSprite.animationFinished(this)) {
        this.status &= -257;
        if(this.charge <= 0) {
          cancel = 1;
        }
      }
      if((Game.keysDown & 60) != 0) {
        this.status &= -257;
        cancel = 1;
      }
      if(cancel != 0) {
        this.charge = 0;
        this.stage = 0;
        this.action = 0;
        this.status &= -267553;
        return;
      }
      if(BaseSprite.animationFinished(this)) {
        this.setFrame(bodyFrame);
      }
    }
    // Bit 32 is clear only until the attack starts. The first call sets 4096 and 32, clears
    // 131072, 1024 and 256 (mask -132353), enters action 3 and shows the body frame.
    if((this.status & 32) == 0) {
      this.status |= 4128;
      this.status &= -132353;
      this.action = 3;
      this.setFrame(bodyFrame);
    }
    int armAnim;
    // Unless the weapon equals stats[0], arm entries come in groups of four from 76, indexed by
    // weapon plus five per weapon level. For example, weapon 2 with stats[17] = 2 gives level 1, 2
    // + 5 = 7, and entry 76 + 28 + dir.
    if(weapon != Game.stats[0]) {
      int weaponLevel = Game.stats[weapon + 16 - 1] - 1;
      // A level stat of 0 gives -1 and is clamped to the first level.
      if(weaponLevel < 0) {
        weaponLevel = 0;
      }
      armAnim = weapon + weaponLevel * 5;
      armAnim = 76 + 4 * armAnim;
      armAnim = armAnim + this.dir;

    } else {
      armAnim = 76 + this.dir;
    }

    // Arms are reassigned only while the body is visible and bit 262144 is clear. The anchor
    // stored here is where drawArm places them.
    if(BaseSprite.isVisible(this) && (this.status & 262144) == 0) {
      this.savedX = this.posX;
      this.savedY = this.posY;
      this.screenX = Game.toScreenX(0, this.posX) + (GameMain.cameraX << 8);
      this.screenY = Game.toScreenY(0, this.posY) + (GameMain.cameraY << 8);
      if((this.status & 1024) == 0) {
        // Outside full-stage mode the arms alternate. The left arm fires first and sets 131072,
        // and the next update hands over to the right arm, flag 32768.
        if((this.status & 131072) == 0 && (this.status & 512) == 0) {
          this.leftArm.transform = Game.animTable[this.dir];
          this.leftArm.setFrame(Game.animTable[armAnim] & 255);
          this.status |= 512;
          this.status |= 131072;
        } else if((this.status & 32768) == 0) {
          this.status &= -131073;
          this.rightArm.transform = Game.animTable[this.dir];
          this.rightArm.setFrame(Game.animTable[armAnim] & 255);
          this.status |= 32768;
        }
      } else {
        // At full stage both arms get the same frame together, and bits 512, 32768 (33280) and
        // 131072 are set.
        this.leftArm.transform = Game.animTable[this.dir];
        this.leftArm.setFrame(Game.animTable[armAnim] & 255);
        this.rightArm.transform = Game.animTable[this.dir];
        this.rightArm.setFrame(Game.animTable[armAnim] & 255);
        this.status |= 33280;
        this.status |= 131072;
      }
      // Weapon 2 redirects the right arm's animation through setAnimTo, with a dir mask and second
      // argument 1 for dir 1 and 3 otherwise.
      if(Game.stats[15] == 2) {
        if(this.dir != 1) {
          this.rightArm.setAnimTo((byte)(1 << this.dir), (byte)3);
        } else {
          this.rightArm.setAnimTo((byte)(1 << this.dir), (byte)1);
        }
      }
    }

    // The body's own box 4..7 is tested in mode 0. A hit there sets bit 256 unless bit 2 is set.
    this.canStep(this.posX + this.boxes[4], this.posY + this.boxes[5], this.posX + this.boxes[6], this.posY + this.boxes[7], null, 0);


  }

  /**
   * Hit test of a box, first against the 16 monster slots and then against the map cells under it.
   * A null attacker means a player hit; a non-null attacker is a monster whose category picks the
   * damage rule. Returns whether anything counted as hit, and mode 3 returns at the first
   * overlapped monster.
   */
  public final boolean canStep(int left, int top, int right, int bottom, Monster attacker, int mode) {
    byte weapon = Game.stats[15];
    boolean hit = false;
    // A zero-width box (left == right) never hits anything.
    if(left == right) {
      return false;
    } else {
      /*monster hit check*/
      for(int index = 0; index < 16; ++index) {
        Monster target = (Monster)Game.sprites[index + 2];
        // Skips the attacker itself, targets in action 16, and targets without status bit 16. A
        // target needs trait 8, or trait 32 while alive.
        if(attacker != target && target.action != 16 && (target.status & 16) != 0 && ((target.traits & 8) != 0 || (target.traits & 32) != 0 && BaseSprite.isAlive(target))) {
          // Selects which group of four boxes is tested: 0, 4 or 8.
          int boxOffset = 0;
          // Category 11 uses boxes 8..11 in modes 3 and 0, trait 32 uses boxes 4..7, and all
          // others use boxes 0..3.
          if(target.category == 11 && (mode == 3 || mode == 0)) {
            boxOffset = 8;
          } else if((target.traits & 32) != 0) {
            boxOffset = 4;
          }

          // Inclusive-edge overlap, and a target box of zero width is ignored. For example, a
          // target spanning x 10..20 overlaps a box starting at 20.
          if(target.posX + target.boxes[boxOffset + 2] != target.posX + target.boxes[boxOffset] && target.posX + target.boxes[boxOffset + 2] >= left && target.posY + target.boxes[boxOffset + 3] >= top && target.posX + target.boxes[boxOffset] <= right && target.posY + target.boxes[boxOffset + 1] <= bottom) {
            hit = true;
            // Mode 3 ends the whole call at the first overlap. Category 11 with stats[0] bit 16,
            // or flag 2097152, sets stage 2 and returns true; any other category 11 returns false;
            // anything else returns true.
            if(mode == 3) {
              if(target.category == 11 && (Game.stats[0] & 16) != 0 || (target.flags & 2097152) != 0) {
                this.stage = 2;
                return true;
              }

              if(target.category == 11) {
                return false;
              }
              return true;
            }

            int damage;
            // monsterInfo holds four values per type, and slot 2 is the base damage. Attackers of
            // categories 13 and 15 use twice the target's own slot 2 instead, and calcDamage then
            // scales it with weapon 0.
            if(attacker != null) {
              if(attacker.category != 13 && attacker.category != 15) {
                damage = Game.monsterInfo[(attacker.typeId << 2) + 2];
              } else {
                damage = Game.monsterInfo[(target.typeId << 2) + 2] << 1;
              }

              damage = Game.calcDamage(Game.stats[1] & 255, damage, Game.monsterInfo[(target.typeId << 2) + 1], Game.monsterData[(target.typeId << 4) + 5] & 255, attacker != null, this.charge, 0, mode);
              // Only these attacker and target pairings change anything; other pairings compute
              // damage and drop it.
              if(attacker.category == 8 && (target.flags & 2097152) != 0) {
                target.startEffect(8, target.posX, target.posY, -1, -1, 0);
              } else if(attacker.category == 13 && target.category == 11) {
                target.startEffect(13, target.posX, target.posY, -1, -1, 0);
              } else if((target.flags & 8388608) != 0 && attacker.category == 15) {
                target.takeDamage(damage, this.stage >= 0, 0, 1, Game.monsterInfo[(target.typeId << 2) + 1]);
              } else if((target.flags & 8388608) == 0 && target.category == 1) {
                target.takeDamage(damage, this.stage >= 0, 9, 1, Game.monsterInfo[(target.typeId << 2) + 1]);
              }
            } else {
              // Player hits: category 3 objects are handled by interact, category 1 takes damage,
              // and category 11 reacts only in some modes.
              if(target.category == 3) {
                interact(target);
              } else if(target.category == 1) {
                damage = Game.calcDamage(Game.stats[1] & 255, this.attackPower, Game.monsterInfo[(target.typeId << 2) + 1], Game.monsterData[(target.typeId << 4) + 5] & 255, attacker != null, this.charge, weapon, mode);
                // Flag 8388608 reduces player damage to 0, but the hit still runs its reactions
                // and counts.
                if((target.flags & 8388608) != 0) {
                  damage = 0;
                }
                if(attacker == null){
                  // waitTicks is 5 after an arm swing (mode 1) and 2 for other player hits.
                  if(mode == 1){
                    target.waitTicks = 5;
                  }else{
                    target.waitTicks = 2;
                  }

                  // Weapon 3 swings: negative damage raises the target's health and costs the
                  // player 1 energy. Positive damage also adds to the player's energy.
                  if(weapon == 3 && mode == 1) {
                    if(damage < 0) {
                      target.health -= damage;
                      target.action = 18;
                      //keep the health inside the limits of [0, target.limit]
                      if(target.health < 0) {
                        target.health = 0;
                      } else if(target.health > target.limit) {
                        target.health = target.limit;
                      }
                      Game.spawnEffect(-damage, target.posX + target.originX >> 8, target.posY + target.originY >> 8, Game.hitEffect, target.width, target.height >> 1, 0);
                      // If that cost empties energy, the monster loop stops at once, and the
                      // weapon is zeroed for the tile pass.
                      if(this.consumeEnergy(1, false, 0)) {
                        weapon = 0;
                        break;
                      }
                    } else {
                      target.takeDamage(damage, this.stage >= 0, Game.hitEffect, this.charge, Game.monsterInfo[(target.typeId << 2) + 1]);
                      Game.spawnEffect(damage, this.posX >> 8, this.posY >> 8, 27, this.width, this.height >> 1, 0);
                      // For example, energy 3 with maxEnergy 4 and damage 2 gives 5, which is
                      // clamped to 4.
                      int energy = Game.getStat(Game.stats,2) + damage;
                      if(energy < 0) {
                        energy = 0;
                      } else if(energy > this.maxEnergy) {
                        energy = this.maxEnergy;
                      }
                      Game.setStat(Game.stats,2,(short)energy);
                      Game.gameFlags |= 2;
                    }
                  } else if(damage < 0) {
                    Game.spawnEffect(-damage, target.posX + target.originX >> 8, target.posY + target.originY >> 8, Game.hitEffect, target.width, target.height >> 1, 0);
                    target.health -= damage;

                    //keep the health inside the limits of [0, target.limit]
                    if(target.health < 0) {
                      target.health = 0;
                    } else if(target.health > target.limit) {
                      target.health = target.limit;
                    }

                  } else {
                    target.takeDamage(damage, this.stage >= 0, Game.hitEffect, this.charge, Game.monsterInfo[(target.typeId << 2) + 1]);
                  }
                } else {
                  target.takeDamage(damage, this.stage >= 0, Game.hitEffect, 12, Game.monsterInfo[(target.typeId << 2) + 1]);
                }

              } else if(target.category == 11) {
                // Category 11 reacts in mode 0 when velX or velY is positive and stats[0] bit 16
                // is set, or in mode 1 with weapon 1. Otherwise hit is set to false.
                if(mode == 0 && (target.velX > 0 || target.velY > 0) && (Game.stats[0] & 16) != 0) {
                  target.startEffect(13, target.posX, target.posY, -1, -1, 0);
                } else if(mode == 1 && weapon == 1) {
                  target.startEffect(15, target.posX, target.posY, -1, -1, 0);
                } else {
                  hit = false;
                }
              }

              // A player hit in mode 2 or lower spawns a type 4 sprite at the target box's left
              // edge when dir is 1, else at its right edge. In other modes it spawns at the
              // target's position.
              if(hit) {
                if(mode <= 2) {
                  if(this.dir == 1) {
                    Game.spawnSprite(target.posX + target.boxes[boxOffset], this.posY, 4, -1, 1028, 0, 0);
                  } else {
                    Game.spawnSprite(target.posX + target.boxes[boxOffset + 2], this.posY, 4, -1, 1028, 0, 0);
                  }
                } else {
                  Game.spawnSprite(target.posX, target.posY, 4, -1, 1028, 0, 0);
                }
              }
            }
          }
        }
      }

      int count;
      // Each hitCells entry packs the cell index above bit 8 and the tile type in its low byte.
      if((count = Game.collectCells(0, Game.hitCells, left, top, right, bottom)) > 0) {
        for(int k = 0; k < count; ++k) {
          int cell = Game.hitCells[k];
          int tileType = cell & 255;
          // For example, with 20 columns cell 45 is row 2, column 5. centerX and centerY are that
          // cell's centre in 8.8 units.
          int cellIndex = cell >> 8;
          int row = cellIndex / Game.mapInfo[1];
          int column = cellIndex - row * Game.mapInfo[1];
          int centerX = (column * Game.mapInfo[6] + (Game.mapInfo[6] >> 1) << 8);
          int centerY = (row * Game.mapInfo[7] + (Game.mapInfo[7] >> 1) << 8);

          // Tile type 23 is never affected.
          if(tileType != 23) {
            if(attacker != null) {
              // Attackers break only type 1, or types 19 and 20 in modes 4 and 5.
              if(tileType != 1 && (tileType != 19 && tileType != 20 || mode != 4 && mode != 5)) {
                continue;
              }

              // Writing (type + 1) << 2 clears the low two bits that moveBy reads as blocking, so
              // the cell no longer stops movement. Types 19 and 20 also count up stats[30].
              Game.tileTypes[cellIndex] = (byte)(tileType + 1 << 2);
              int frame;
              switch(tileType) {
                case 19:
                  frame = 32;
                  Game.stats[30]++;
                  break;
                case 20:
                  frame = 38;
                  Game.stats[30]++;
                  break;
                default:
                  frame = 38;
                  break;
              }
              Game.drawFrame(Game.tileSheets[0], column, row, frame, 0, true);

              Game.spawnSprite(centerX, centerY, 8, -1, -1, 0, 0);
            } else {
              // The player skips types 26, 19 and 20, except type 26 when the weapon is 2; every
              // other type but 23 breaks.
              if(tileType != 26 || weapon != 2) {
                if(tileType == 26 || tileType == 19 || tileType == 20) {
                  continue;
                }
              }

              Game.tileTypes[cellIndex] = (byte)(tileType + 1 << 2);
              switch(tileType) {
                case 26:
                  Game.drawFrame(Game.tileSheets[0], column, row, 32, 0, true);
                  break;
                default:
                  Game.drawFrame(Game.tileSheets[0], column, row, 38, 0, true);
              }

              Game.spawnSprite(centerX, centerY, 4, -1, 1028, 0, 0);
              // Type 26 gets no extra type 6 sprite.
              if(tileType != 26 && tileType != 19) {
                Game.spawnSprite(centerX, centerY, 6, -1, -1, 0, -1);
              }
            }

            // A broken cell counts as a hit even when no monster was touched.
            hit = true;
          }
        }
      }

      // Bit 256 records a mode-0 hit while bit 2 is clear; the reset paths in updateState clear
      // it.
      if(hit && (this.status & 2) == 0 && mode == 0) {
        this.status |= 256;
      }

      return hit;
    }
  }

  /**
   * A cost of 0 or more is taken from energy stat 2, clamped to [0, maxEnergy], with an effect, a
   * sprite and a 1000 ms vibration when settings bit 1 is set. A negative cost skips all that.
   * Returns true once energy is 0; otherwise pushBack starts a 4-tick knockback.
   */
  public final boolean consumeEnergy(int cost, boolean pushBack, int effect) {
    if(cost >= 0) {
      int energy = Game.getStat(Game.stats, 2) - cost;
      // clamp the energy
      if(energy < 0) {
        energy = 0;
      } else if(energy > this.maxEnergy) {
        energy = this.maxEnergy;
      }
      Game.setStat(Game.stats,2,(short)energy);
      Game.gameFlags |= 2;

      Game.spawnEffect(cost, this.posX >> 8, this.posY >> 8, effect, this.width, this.height >> 1, 0);
      Game.spawnSprite(this.posX, this.posY, 4, -1, 1027, this.transform, -1);
      if((Game.settings & 1) != 0 ) {
        GameMain.display.vibrate(1000);
      }
    }

    if(Game.getStat(Game.stats, 2) <= 0) {
      // With stats[24] at zero the game ends. Otherwise one is used up, energy is refilled to
      // maxEnergy and action 6 starts.
      if(Game.stats[24] == 0) {
        Game.gameFlags |= 16;
        Game.gameOver();
        this.actionTimer = 16;
        this.action = 4;
        // Ending the game also clears the arm swing bits 512 and 32768 (mask -33281).
        this.status &= -33281;
      } else {
        --Game.stats[24];
        Game.setStat(Game.stats,2,(short)this.maxEnergy);
        Game.gameFlags |= 2;
        // Bit 64 is set and bit 1 cleared. The type 6 sprite is launched only if spawnSprite found
        // a slot, meaning it did not return -1.
        this.status |= 64;
        this.status &= -2;
        this.actionTimer = 16;
        this.action = 6;
        int spawned;
        if((spawned = Game.spawnSprite(this.posX, this.posY, 6, 1, 1028, 0, -1)) != -1) {
          ((Monster)Game.sprites[spawned]).launch();
        }
      }

      return true;
    } else {
      // Knockback goes against dir: dir 0 pushes +y, 2 -y, 3 +x and 1 -x, each 3072 (12 pixels).
      // Bit 128 turns it on in moveBy, and bit 64 is added only when energy was actually spent.
      if(pushBack) {
        this.status |= 128;
        if(cost >= 0) {
          this.status |= 64;
        }

        this.pushY = 0;
        this.pushX = 0;
        if(this.dir == 0) {
          this.pushY = 3072;
        } else if(this.dir == 2) {
          this.pushY = -3072;
        } else if(this.dir == 3) {
          this.pushX = 3072;
        } else if(this.dir == 1) {
          this.pushX = -3072;
        }

        this.actionTimer = 4;
      }

      return false;
    }
  }

  /**
   * Flag 67108864 takes priority and makes the object exit; otherwise only objects with flag 32768
   * react.
   */
  public static void interact(Monster monster) {
    if((monster.flags & 67108864) != 0) {
      monster.exit(true, false);
    } else if((monster.flags & 32768) != 0) {
      // objectData holds 5 bytes per type; byte 3 is an item id and byte 4 a move direction,
      // where -1 means none.
      byte itemId = Game.objectData[monster.typeId * 5 + 3];
      byte moveDir = Game.objectData[monster.typeId * 5 + 4];
      // Holding the item turns the object to moveDir when one is set and it differs from the
      // current facing. Without the item, a Game.random(12) result of 0 spawns a type 12 drop
      // taken from itemAnimations at 168 plus the item id.
      if(Game.hasItem(Game.stats, itemId & 255, 0, 2, Game.itemTable)) {
        if(moveDir != -1 && monster.getFacing() != (moveDir & 255)) {
          monster.setMoveDir(moveDir);
        }
      } else if(Game.random(12) == 0) {
        short dropId = Game.itemAnimations[(itemId & 255) + 168];
        Game.spawnSprite(monster.posX, monster.posY, 12, dropId, 1028, 0, -1);
      }

    }
  }

  public final boolean canPass(int left, int top, int right, int bottom) {
    // Returns true only when blockedArea is nonzero and no pending action, code or touch vetoes
    // it. A zero result clears gameFlags bits 32768 and 65536 (mask -98305) and returns false.
    if(Game.blockedArea(left, top, right, bottom) != 0) {

      if(Game.pendingAction != -1 && Game.isBlocked(Game.pendingAction)) {
        return false;
      }

      // A pending code with bit 4096, while gameFlags bit 128 is clear, selects menu 247 plus its
      // low 12 bits; for example, code 4101 gives 252. checkMenu returning -2, or hasItem finding
      // the entry, cancels the menu and returns false.
      if(Game.pendingCode != -1 && (Game.gameFlags & 128) == 0 && (Game.pendingCode & 4096) != 0) {
        Game.menuState = 0;
        Game.pendingMenu = (Game.pendingCode & 4095) + 247;
        if(Game.checkMenu(0, Game.pendingMenu) == -2 || Game.hasItem(Game.stats, Game.pendingMenu - 247, 0, 1, Game.menuTable)) {
          Game.pendingMenu = -1;
          return false;
        }
      }


      if(Game.pendingTouch != -1) {
        // Touch 2 sets gameFlags 131072 and 32768 (163840) only if 32768 was not set yet. Touch 1
        // sets 32768 and spawns a type 6 sprite every eighth frame tick. Both return false.
        if(Game.pendingTouch == 2) {
          if((Game.gameFlags & 32768) == 0) {
            Game.gameFlags |= 163840;
          }

          return false;
        }

        if(Game.pendingTouch == 1) {
          Game.gameFlags |= 32768;
          if(GameMain.frameTick % 8 == 0) {
            Game.spawnSprite(this.posX, this.posY, 6, 0, 1028, 0, -1);
          }

          return false;
        }
      }
      return true;
    } else {
      Game.gameFlags &= -98305;
      return false;
    }
  }

  /**
   * Moves by dx, dy plus any knockback, clamps to the map, turns to newDir, and stops on monster
   * contact when checkHit is true. It then resolves blocked tile corners by pushing out or
   * sliding. Returns false on monster contact or on corner patterns 6, 9 or 15; otherwise it
   * commits posX and posY.
   */
  public final boolean moveBy(int dx, int dy, int newDir, boolean checkHit) {
    int oldLeft = this.posX + this.boxes[0];
    int oldRight = this.posX + this.boxes[2];
    //to handle acceleration due to the force of something
    if((this.status & 128) != 0) {
      dx += this.pushX;
      dy += this.pushY;
      // Only one axis decays per call: x while |pushX| > 256, else y. For example, 3072 becomes
      // 2304, 1536, 768, then 0; since 0 < 256, pushX is set to 768 / 3 = 256, which no longer
      // decays.
      if(Math.abs(this.pushX) > 256) {
        int step = this.pushX > 0 ? 768 : -768;
        this.pushX -= step;
        if(Math.abs(this.pushX) < 256) {
          this.pushX = step / 3;
        }
      } else if(Math.abs(this.pushY) > 256) {
        int step = this.pushY > 0 ? 768 : -768;
        this.pushY -= step;
        if(Math.abs(this.pushY) < 256) {
          this.pushY = step / 3;
        }
      }
    }

    int newX = this.posX + dx;
    int newY = this.posY + dy;
    // Clamps to the pixel size in mapInfo 4 and 5. Beyond the far edge, the position lands on the
    // last pixel.
    if(newX < 0) {
      newX = 0;
    } else if(newX > Game.mapInfo[4] << 8) {
      newX = Game.mapInfo[4] - 1 << 8;
    }

    if(newY < 0) {
      newY = 0;
    } else if(newY > Game.mapInfo[5] << 8) {
      newY = Game.mapInfo[5] - 1 << 8;
    }


    int left = newX + this.boxes[0];
    int top = newY + this.boxes[1];
    int right = newX + this.boxes[2];
    int bottom = newY + this.boxes[3];
    //处理人物方向 如方向改变了动作相应改变
    if((this.status & 4) == 0) {
      //人物根据方向旋转图片
      byte frameKey = Game.animTable[newDir + 16];
      if(this.currentAnimation() != frameKey || this.moveMask != 1 << newDir) {
        this.facing = this.dir = newDir;
        this.setAnimation(frameKey, (byte)(1 << this.dir), Game.animTable[this.dir]);
      }
    }

    //check intersect with monster
    if(checkHit){
      for(int k = 0; k < 16; ++k) {
        Monster monster = (Monster)Game.sprites[k + 2];

        // Contact needs hitFlags bit 2, status bit 16 and trait 1, and it returns false without
        // moving. Unless flag 268435456 is set, the player gets a cost-free push-back, and a
        // flag-4 monster gets ±3072 velocities chosen by facing, then shifted up by 8.
        if((monster.hitFlags & 2) != 0 && (monster.status & 16) != 0 && (monster.traits & 1) != 0 && monster.posX + monster.boxes[2] >= left && monster.posY + monster.boxes[3] >= top && monster.posX + monster.boxes[0] <= right && monster.posY + monster.boxes[1] <= bottom) {
          if((monster.flags & 268435456) == 0) {
            this.consumeEnergy(-1, true, -1);
            if((monster.flags & 4) != 0) {
              monster.velX = this.facing == 3 ? -3072 : 3072;
              if(this.facing != 3 && this.facing != 1) {
                monster.velY = this.facing == 0 ? -3072 : 3072;
              } else {
                monster.velY = 0;
              }
              monster.status |= 32;
              monster.velY <<= 8;
              monster.velX <<= 8;
            }
          }

          return false;
        }
      }
    }

    /*
    * Game.mapInfo indices:
    * 1 - width in cells
    * 2 - height in cells
    * 4 - pixel width
    * 5 - pixel height
    * 6 - cell width
    * 7 - cell height
    * */
    int cols = Game.mapInfo[1];
    int rows = Game.mapInfo[2];
    int cellW = Game.mapInfo[6];
    int cellH = Game.mapInfo[7];
    // Map size in 8.8 units. A box past an edge is shifted back so that it ends on the last unit
    // inside.
    int mapW = cols * cellW << 8;
    int mapH = rows * cellH << 8;
    int shift;

    if(left < 0) {
      shift = left;
      newX -= shift;
      left -= shift;
      right -= shift;
    } else if(right >= mapW) {
      shift = right - mapW + 1;
      newX -= shift;
      left -= shift;
      right -= shift;
    }

    if(top < 0) {
      shift = top;
      newY -= shift;
      top -= shift;
      bottom -= shift;
    } else if(bottom >= mapH) {
      shift = bottom - mapH + 1;
      newY -= shift;
      top -= shift;
      bottom -= shift;
    }
    // Corner cells of the box; tile low bits equal to 1 or 2 mark a blocked cell.
    int leftCell = (left >> 8) / cellW;
    int topCell = (top >> 8) / cellH;
    int rightCell = (right >> 8) / cellW;
    int bottomCell = (bottom >> 8) / cellH;
    // bit 1: top-left, 2: top-right, 4: bottom-left, 8: bottom-right corner blocked
    int blocked = 0;
    if((Game.tileTypes[topCell * cols + leftCell] & 3) == 1 || (Game.tileTypes[topCell * cols + leftCell] & 3) == 2) {
      blocked = 1;
    }

    if((Game.tileTypes[topCell * cols + rightCell] & 3) == 1 || (Game.tileTypes[topCell * cols + rightCell] & 3) == 2) {
      blocked |= 2;
    }

    if((Game.tileTypes[bottomCell * cols + leftCell] & 3) == 1 || (Game.tileTypes[bottomCell * cols + leftCell] & 3) == 2) {
      blocked |= 4;
    }

    if((Game.tileTypes[bottomCell * cols + rightCell] & 3) == 1 || (Game.tileTypes[bottomCell * cols + rightCell] & 3) == 2) {
      blocked |= 8;
    }

    int adjustY = 0;
    int adjustX = 0;
    // With one blocked corner, comparing the old box edge with the cell's edge tells which axis
    // the move came along. Past the column means it came along y: adjustY backs out of the cell,
    // and a 12-pixel-or-less x overlap adds a 1024 (4 pixel) adjustX that slides the box off the
    // corner. Otherwise the roles of x and y swap.
    if(blocked != 0) {
      int edge;
      int overlap;
      if(blocked == 8) {
        edge = rightCell * cellW << 8;
        if(oldRight > edge) {
          // For example, with cellW 16 and rightCell 3 the edge is 48 pixels. Right at 50 pixels
          // overlaps by 2, so adjustX 1024 moves the player 4 pixels left.
          overlap = right - edge;
          adjustY = bottom - (bottomCell * cellH - 1 << 8);
          if((overlap >> 8) <= 12) {
            adjustX = 1024;
          }
        }else{
          overlap = bottom - (bottomCell * cellH << 8);
          adjustX = right - (rightCell * cellW - 1 << 8);
          if((overlap >> 8) <= 12) {
            adjustY = 1024;
          }
        }
      }
      else if(blocked == 4) {
        edge = leftCell * cellW + cellW - 1 << 8;
        if(oldLeft < edge) {
          overlap = edge - left;
          adjustY = bottom - (bottomCell * cellH - 1 << 8);
          if((overlap >> 8) <= 12) {
            adjustX = -1024;
          }
        } else {
          overlap = top - (bottomCell * cellH << 8);
          adjustX = left - (leftCell * cellW + cellW << 8);
          if((overlap >> 8) <= 12) {
            adjustY = 1024;
          }
        }
      }else if(blocked == 2) {
        edge = rightCell * cellW << 8;
        if(oldRight > edge) {
          overlap = right - edge;
          adjustY = top - (topCell * cellH + cellH << 8);
          if((overlap >> 8) <= 12) {
            adjustX = 1024;
          }
        } else {
          overlap = (topCell * cellH + cellH - 1 << 8) - bottom;
          adjustX = right - (rightCell * cellW - 1 << 8);
          if((overlap >> 8) <= 12) {
            adjustY = -1024;
          }
        }
      } else if(blocked == 1) {
        edge = leftCell * cellW + cellW - 1 << 8;
        if(oldLeft < edge) {
          overlap = edge - left;
          adjustY = top - (topCell * cellH + cellH << 8);
          if((overlap >> 8) <= 12) {
            adjustX = -1024;
          }
        } else {
          overlap = (topCell * cellH + cellH - 1 << 8) - top;
          adjustX = left - (leftCell * cellW + cellW << 8);
          if((overlap >> 8) <= 12) {
            adjustY = -1024;
          }
        }
      } else if(blocked == 12) {
        adjustY = bottom - (bottomCell * cellH - 1 << 8);
      } else if(blocked == 10) {
        adjustX = right - (rightCell * cellW - 1 << 8);
      } else if(blocked == 5) {
        adjustX = left - (leftCell * cellW + cellW << 8);
      } else if(blocked == 3) {
        adjustY = top - (topCell * cellH + cellH << 8);
      } else if(blocked == 11) {
        adjustY = top - (topCell * cellH + cellH << 8);
        adjustX = right - (rightCell * cellW - 1 << 8);
      } else if(blocked == 14) {
        adjustY = bottom - (bottomCell * cellH - 1 << 8);
        adjustX = right - (rightCell * cellW - 1 << 8);
      } else if(blocked == 13) {
        adjustY = bottom - (bottomCell * cellH - 1 << 8);
        adjustX = left - (leftCell * cellW + cellW << 8);
      } else {
        if(blocked != 7) {
          return false;
        }
        adjustY = top - (topCell * cellH + cellH << 8);
        adjustX = left - (leftCell * cellW + cellW << 8);
      }
    }

    // The adjust values are subtracted, so a positive adjustY moves the player up.
    this.posX = newX - adjustX;
    this.posY = newY - adjustY;
    --this.recoilTimer;
    // Each accepted move counts recoilTimer down; at zero it switches to action 2.
    if(this.recoilTimer <= 0) {
      this.recoilTimer = 0;
      this.action = 2;
      this.targetAngle = 1792;
      this.angle = 1792;
    }

    return true;
  }

  public final void paint(Graphics graphics) {
    // While gameFlags bit 65536 is set, the player is drawn only on odd ticks.
    if((Game.gameFlags & 65536) == 0 || (GameMain.frameTick & 1) != 0) {
      int drawX;
      int drawY;
      if((this.status & 1) != 0) {
        // Uses BaseSprite's screen position (super), not this class's arm anchor. The -12 and -7
        // place the image's top-left relative to the box centre.
        drawX = Game.viewX + ((this.boxes[0] + this.boxes[2] >> 1) + super.screenX >> 8) - 12;
        drawY = Game.viewY + ((this.boxes[1] + this.boxes[3] >> 1) + super.screenY >> 8) - 7;
        graphics.drawImage(Game.imageSheets[6].images[0], drawX, drawY, Graphics.TOP | Graphics.LEFT);
      }

      super.paint(graphics);
      int rightEnd;
      if((this.status & 1) != 0 && Game.stats[15] == 2) {
        drawX = Game.viewX + (this.screenX >> 8) << 8;
        drawY = Game.viewY + (this.screenY >> 8) << 8;
        int leftStart;
        int leftEnd;
        int rightStart;
        if((this.leftArm.transform & 2) != 0) {
          drawX -= 30720;
          leftStart = this.leftArm.boxes[7];
          leftEnd = this.leftArm.boxes[5];
          rightStart = this.rightArm.boxes[5];
          rightEnd = this.rightArm.boxes[7];
        } else {
          drawX += 30720;
          leftStart = this.leftArm.boxes[5];
          leftEnd = this.leftArm.boxes[7];
          rightStart = this.rightArm.boxes[7];
          rightEnd = this.rightArm.boxes[5];
        }
        // Each trail appears only while its arm's swing bit is set: 512 for the left arm and 32768
        // for the right.
        drawTrail(graphics, this.leftArm, 512, drawX, drawY + leftStart, drawY + leftEnd);
        drawTrail(graphics, this.rightArm, 32768, drawX, drawY + rightStart, drawY + rightEnd);
      }

      if((this.status & 2) == 0) {
        drawArm(graphics, this.leftArm, 110, 4, 512, 524288);
        drawArm(graphics, this.rightArm, 120, -2, 32768, 1048576);
      }

    }
  }

  private void drawTrail(Graphics graphics, BaseSprite arm, int flag, int baseX, int startY, int endY) {
    if((this.status & flag) != 0 && BaseSprite.isVisible(arm)) {
      int x1 = baseX + arm.boxes[4] >> 8;
      // y2 comes from startY and y1 from endY, so the line runs from box x 4 at endY to box x 6 at
      // startY.
      int y2 = startY - 3072 >> 8;
      int x2 = baseX + arm.boxes[6] >> 8;
      int y1 = endY - 3072 >> 8;
      graphics.setColor(16777215);
      graphics.drawLine(x1, y1, x2, y2);
      graphics.setColor(65280);
      graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
      graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
    }
  }

  /**
   * Weapon 2 replaces the offsets with 120 and -12 for both arms; otherwise the left arm uses 110,
   * 4 and the right arm 120, -2.
   */
  private void drawArm(Graphics graphics, BaseSprite arm, int shiftX, int shiftY, int flag, int clearFlag) {
    if(Game.stats[15] == 2) {
      shiftX = 120;
      shiftY = -12;
    }

    // The arm is drawn while its own swing bit or the shared bit 2048 is set.
    if((this.status & (flag | 2048)) != 0) {
      // A mirrored arm (transform bit 2) is offset to the other side; for example, the left arm
      // sits 110 pixels right normally and 110 pixels left when mirrored.
      int sideShift = (arm.transform & 2) != 0 ? -shiftX : shiftX;
      int drawX = (this.screenX >> 8) + sideShift;
      int drawY = this.screenY >> 8;
      int flashFlag = this.status & 2048;
      arm.drawSprite(graphics, drawX, drawY + shiftY);
      // The swing lands on the arm's action frame: its attack box strikes as a weapon (mode 1).
      if(BaseSprite.atActionFrame(arm)) {
        // canStep takes 8.8 coordinates, so the pixel offsets are shifted up by 8 before adding
        // the arm's box.
        int armX = this.screenX + (sideShift << 8);
        int armY = this.screenY + (shiftY << 8);
        this.canStep(armX + arm.boxes[4], armY + arm.boxes[5], armX + arm.boxes[6], armY + arm.boxes[7], null, 1);
      }
      // The end of the arm's animation clears its swing bit and 2048, so the swing stops being
      // drawn on later frames.
      if(BaseSprite.animationFinished(arm)) {
        this.status &= ~(flag | 2048);
      }

      arm.advanceFrame();
      // A clearFlag (524288 left, 1048576 right) stops the swing after this single frame and is
      // cleared with it.
      if((this.status & clearFlag) != 0) {
        this.status &= ~(flag | clearFlag);
      }

    }
  }
}
