public final class Wheel {

    /* ==== patrón ==== */
    public static int tick=0;
    
    /* ==== configuración ==== */
    public static int level=0;

    /* ==== cada ruedita (3 posiciones) ==== */
    // tipo de anillo (1 a 3): decide el sprite de la ruedita y la separación con su vecina
    public static int[] ringTypes=new int[3];
    
    // modos: definen cómo se llenan y se muestran los colores de cada ruedita.
    // 1 a 3: los colores de cada segmento no cambian.
    // 4: alterna entre dos colores.
    // 5 y 6: alterna entre tres colores.
    public static int[] ringModes=new int[3];

    // colores de cada anillo (cuatro por anillo)
    public static int[][] colors=new int[3][4];
    
    /* ==== ubicación de cada anillo ==== */
    // posición de cada ruedita; depende del tipo de la ruedita vecina
    public static int[] xs=new int[3];
    public static int[] ys=new int[3];
    
    // colores que se muestran en la ruedita que se está dibujando
    public static int[] shownColors=new int[4];
    
    // la ruedita acaba de reacomodarse; se dibuja desplazada
    public static boolean inTransition=false;
    
    //bandera para se sepa que está pasando ahorita mismo
    public static boolean moving=false;
    
    public static int moveStep=0;
    
    public static boolean passing=false;
    
    // colores que se leen en las rueditas 0 y 1
    public static int leftResult=0;
    public static int rightResult=0;
    
    /* ==== inicialización al reiniciar ==== */
    
    public static final void begin() {
        if (GameCanvas.classroomReset) {
			for (int i = 0; i < 3; i++)
            {
                randomizeType(i);
                chooseMode(i);
            }
            // This runs downward for the same reason: fillColors(i) reads colors[i+1][2], so
            // ruedita i+1 has to be filled first.
            for (int i = 2; i >= 0; i--) {
                fillColors(i);
            }
            /*llamar a la función para calcular la posición de las ruedas*/
            layoutSegments();
            // calcular dónde está el person
            positionPlayer();
            
            // Clearing the flag makes later calls to begin() do nothing until another reset.
            GameCanvas.stageTimer=0;
            GameCanvas.classroomReset=false;
        }
    }

    /* ==== ciclo ==== */

    public static final void advance() {
        updateSpin();
        positionPlayer();
        // The timeout only counts while the wheel is not moving.
        if(!moving)
            GameCanvas.updateStageTimer();
    }

    /* ==== dibujado ==== */

    public static final void render() {
        drawSegments();
        drawIndicator();
            if(!moving)
                GameCanvas.drawTimeWarning();
    }
    
    /*escoge al azar el tipo de la ruedita i*/
    public static final void randomizeType(int i) {
        /*el tipo no está fijado, sino que se escoge al azar*/
        //the kind is not set, but randomly chosen
        ringTypes[i]=Util.randomBelow(3)+1;
    }
    
    public static final void chooseMode(int i) {
        if (level<=4)
            ringModes[i]=2; //modo 2 en los primeros 4 niveles
        else if (level<=8)
            ringModes[i]=2+Util.randomBelow(2); //modo 2 o modo 3
        else if (level<=25)
            if (Util.randomBelow(2)==0)
                ringModes[i]=2+Util.randomBelow(2); //modo 2 o modo 3
            else 
                ringModes[i]=4; //modo 4, alterna dos colores
        else
            if (Util.randomBelow(2)==0)
                ringModes[i]=3;
            else 
                ringModes[i]=4+Util.randomBelow(2);
        /*si las rueditas 0 y 1 tienen modos que alternan colores (>3), la 0 pasa a su modo fijo equivalente*/
        if (ringModes[1]>3 && ringModes[0]>3) {
            // Only ruedita 0 is changed, so both of the touching rueditas never alternate at once.
            // Mode 4 becomes 1 and mode 5 becomes 2.
            ringModes[0]=ringModes[0]-3;
        }
    }
    
    /*llena los colores de la ruedita i; salvo la 2, empieza con el color [2] de la ruedita siguiente*/
    public static final void fillColors(int i) {
        int col0,col2,col3;
        
        switch(ringModes[i]) {
            case 1: /*mode 1*/
            case 4: /*mode 4*/
                if (i==2) {
                    col0=Util.randomBelow(4);
                    colors[i][0]=col0;
                } else {
                    colors[i][0]=colors[i+1][2];
                }
                colors[i][1]=colors[i][0];
                col2=Util.randomBelow(4);
                // A repeated colour is moved to the next one mod 4. So col0=3 and col2=3 gives
                // col2=0, and segments [2] and [3] always differ from [0].
                if (col2==colors[i][0])
                    col2=(colors[i][0]+1)%4;
                colors[i][2]=col2;
                colors[i][3]=col2;
                break;
            case 2: /*mode 2*/
            case 5: /*mode 5*/
                if (i==2) {
                    col0=Util.randomBelow(4);
                    colors[i][0]=col0;
                } else {
                    colors[i][0]=colors[i+1][2];
                }
                colors[i][1]=colors[i][0];
                col2=Util.randomBelow(4);
                if (col2==colors[i][0])
                    col2=(colors[i][0]+1)%4;
                colors[i][2]=col2;
                col3=Util.randomBelow(4);
                // Mode 2/5 picks col3 so that it differs from both col0 and col2. For example,
                // col0=1, col2=2 and a drawn col3=1 becomes 2, which equals col2, so it becomes 3.
                if (col3==colors[i][0]) {
                    col3=(colors[i][0]+1)%4;
                    if (col3==col2) {
                        col3=(col2+1)%4;
                    }
                    colors[i][3]=col3;
                } else if (col3==col2) {
                    col3=(col2+1)%4;
                    if (col3==colors[i][0]) {
                        col3=(colors[i][0]+1)%4;
                    }
                    colors[i][3]=col3;
                } else {
                    colors[i][3]=col3;
                }
                break;      
            case 3: /*mode 3*/
            case 6: /*mode 6*/
                if (i==2) {
                    col0=Util.randomBelow(4);
                    colors[i][0]=col0;
                }
                else {
                    colors[i][0]=colors[i+1][2];
                }
                // Modes 3/6 use four consecutive colours mod 4. For example, col0=3 gives 3, 0, 1,
                // 2.
                colors[i][1]=(colors[i][0]+1)%4;
                colors[i][2]=(colors[i][1]+1)%4;
                colors[i][3]=(colors[i][2]+1)%4;
                
                break;
        }
    }
    
    /*calcula la posición x,y de todas las ruedas, dependiendo del tipo de anillo que tengan al frente*/
    public static final void layoutSegments() {
        xs[0]=140; 
        ys[0]=145;
        
        for (int i=0; i<2; i++) {
            // The spacing depends on the pair of ring types. For example, types 1 then 2 give
            // xs[1]=140-82=58 and ys[1]=145-41=104. Types outside 1..3 match no branch and leave
            // the position unchanged.
            if (ringTypes[i]==1&&ringTypes[i+1]==1) {
                xs[i+1]=xs[i]-94;
                ys[i+1]=ys[i]-47;
            } else if (ringTypes[i]==1&&ringTypes[i+1]==2||ringTypes[i]==2&&ringTypes[i+1]==1) {
                xs[i+1]=xs[i]-82;
                ys[i+1]=ys[i]-41;
            } else if (ringTypes[i]==1&&ringTypes[i+1]==3||ringTypes[i]==3&&ringTypes[i+1]==1) {
                xs[i+1]=xs[i]-72;
                ys[i+1]=ys[i]-36;
            }else if (ringTypes[i]==2&&ringTypes[i+1]==2) {
                xs[i+1]=xs[i]-70;
                ys[i+1]=ys[i]-35;
            } else if (ringTypes[i]==2&&ringTypes[i+1]==3||ringTypes[i]==3&&ringTypes[i+1]==2) {
                xs[i+1]=xs[i]-60;
                ys[i+1]=ys[i]-30;
            } else if (ringTypes[i]==3&&ringTypes[i+1]==3) {
                xs[i+1]=xs[i]-50;
                ys[i+1]=ys[i]-25;
            }
        }
        
        /*ajuste especial para la primera ruedita*/
        xs[0]+=65-ringTypes[0]*15;
        
        // This marks a one-frame shifted draw. drawIndicator clears it after drawing once.
        inTransition=true;
        tick=0;
    }

    public static final void updateSpin() {
        if (moving)
        {
            // moveStep only advances while Julta.paused is false, so the pass-through
            // animation stalls otherwise.
            if (!Julta.paused)
                moveStep++;
            
            
            if (moveStep==1) {
                /*da un resultado*/
                if (GameCanvas.challengeMode==1) {
                    GameCanvas.addHit();
                    passing=true;
                } else if (leftResult==rightResult){
                    level++;
                    passing=true;
                    // A match within the first 12 tick frames takes the challenge branch; a later
                    // match takes the normal ending.
                    if (tick<=12) {
                        GameCanvas.startCombo();
                    } else {
                        if (GameCanvas.mode!=3)
                            MusicPlayer.play("wheel_ok");
                        GameCanvas.startPass();
                    }
                } else {
                    GameCanvas.playerY=31+ScreenLayout.yRow1-GameCanvas2.repairSprite.images[0].getHeight();
                    GameCanvas.killPlayer();
                }
                // This drops the extra offset from layoutSegments until the next layout.
                xs[0]=140;
                GameCanvas.stageTimer=0;
                return;
            }
            
            if (passing)
            {
                // Steps 2 and 3 slide every ruedita up-left, by 20,10 and then 30,15, before the
                // arrays are rotated at step 4.
                if (moveStep==2) {
                    /*es necesario ajustar otra vez la posición*/
                    /*cada una de las posiciones de las ruedas*/
                    for (int i=0; i<3; i++)
                    {
                        xs[i]-=20;
                        ys[i]-=10;
                    }
                    return;
                    
                } else if (moveStep==3) {
                    /*es necesario ajustar otra vez la posición*/
                    /*cada una de las posiciones de las ruedas*/
                    for (int i=0; i<3; i++)
                    {
                        xs[i]-=30;
                        ys[i]-=15;
                    }
                    return;
                    
                } else if (moveStep==4) {
                    /*cada una de las posiciones de las ruedas*/
                    for (int i=2; i>0; i--)
                    {
                        ringTypes[i]=ringTypes[i-1];
                        ringModes[i]=ringModes[i-1];
                        for (int j=0; j<4; j++) {
                            colors[i][j]=colors[i-1][j];
                        }
                    }
                    
                    // The ruedita that moved to slot 2 shows its colour [2] on all four segments.
                    // That colour is the one the new ruedita 1 started from.
                    for (int i=0; i<4; i++) {
                        colors[2][i]=colors[2][2];
                    }

                    /*la nueva ruedita entra en la posición 0*/
                    randomizeType(0);
                    chooseMode(0);
                    fillColors(0);
                    
                    layoutSegments();
                    // Resetting these ends the sequence. The next turn starts when moving is
                    // set true again.
                    moving=false;
                    passing=false;
                    moveStep=0;
                }
            }
        }
    }

    
    public static final void positionPlayer()
    {
        // While the wheel is moving, the player position set in updateSpin is kept.
        if (!moving)
        {
            GameCanvas.playerX=xs[0];
            if (ringTypes[0]==1)
                GameCanvas.playerY=31+ScreenLayout.yRow1-GameCanvas2.repairSprite.images[0].getHeight();
            else if (ringTypes[0]==2)
                GameCanvas.playerY=31+ScreenLayout.yRow1-GameCanvas2.repairSprite.images[0].getHeight()-GameCanvas2.repairSprite.images[1].getHeight()/2-1;
            else 
                GameCanvas.playerY=31+ScreenLayout.yRow1-GameCanvas2.repairSprite.images[0].getHeight()-GameCanvas2.repairSprite.images[1].getHeight();
        }
    }
    
    /* lleno de todos y cada uno de los círculos de las 3 ruedas. */
    public static final void drawSegments() {
        // This is a temporary draw offset. It must be undone at the end of the method, or xs[0]
        // and ys[0] would drift every frame.
        if (inTransition) {
            xs[0]+=30;
            ys[0]+=10;
        }
        
        // tick drives both the rotation of the segments and the colour cycles. It only advances in
        // mode 2.
        if (GameCanvas.mode==2&&!Julta.paused)
            tick++;
        
        
        for (int i=0; i<3; i++)
        {
            // Outside frames 41 onward, odd phaseTimer frames also blank out, so the colours
            // blink.
            if (GameCanvas.challengeMode==1&&(GameCanvas.phaseTimer<=40 || (GameCanvas.phaseTimer%2 != 0))) {
                /*en esta modalidad, los colores se muestran en neutro mientras el timer
                no pasa de 40, y luego se apagan y prenden de forma alterna*/
                for (int j=0; j<4; j++) {
                    shownColors[j]=5; //5 es el neutro, 0-3 son los colores
                }
            } else if (ringModes[i]<=3) { //efectos estáticos
                for (int j=0; j<4; j++)
                    shownColors[j]=colors[i][j];
            } else if (ringModes[i]==4) { //efectos de dos colores
                // This is an 8-frame cycle: frames 1..4 show colour [0], and frames 0 and 5..7
                // show colour [2].
                if ((tick%8>=1)&&(tick%8<=4)) {
                    for (int j=0; j<4; j++)
                        shownColors[j]=colors[i][0];
                }
                else {
                    for (int j=0; j<4; j++)
                        shownColors[j]=colors[i][2];
                }
            } else { //efectos de tres colores
                // This is a 15-frame cycle: frames 1..5 show [0], frames 6..10 show [2], and the
                // rest show [3].
                if ((tick%15>=1)&&(tick%15<=5)) {
                    for (int j=0; j<4; j++)
                        shownColors[j]=colors[i][0];
                }
                else if ((tick%15>=6)&&(tick%15<=10)) {
                    for (int j=0; j<4; j++)
                        shownColors[j]=colors[i][2];
                }
                else {
                    for (int j=0; j<4; j++)
                        shownColors[j]=colors[i][3];
                }
            }
            
            // Each colour covers three consecutive cells out of 12. The group start moves one cell
            // per tick, so the ring turns.
            for (int j=0; j<12; j++) {
                //pintando los segmentos de ésta ruedita
                if (j==(0+tick)%12||j==(1+tick)%12||j==(2+tick)%12)
                    drawCell(i, j, shownColors[0]);
                else if (j==(3+tick)%12||j==(4+tick)%12||j==(5+tick)%12)
                    drawCell(i, j, shownColors[1]);
                else if (j==(6+tick)%12||j==(7+tick)%12||j==(8+tick)%12)
                    drawCell(i, j, shownColors[2]);
                else
                    drawCell(i, j, shownColors[3]);
                
                //en el segmento de contacto entre las rueditas 0 y 1, calcular el resultado
                if (i==0&&j==9)
                {
                    // colorGroup is the colour group that is sitting on cell 9 at this tick. Ruedita 1
                    // reads cell 3, using the mirrored mapping below.
                    int colorGroup=0;
                    if (tick%12>=1&&tick%12<=3)
                        colorGroup=2;
                    else if (tick%12>=4&&tick%12<=6)
                        colorGroup=1;
                    else if (tick%12>=7&&tick%12<=9)
                        colorGroup=0;
                    else 
                        colorGroup=3;
                    
                    // The result is stored as colour+1. A neutral 5 matches no k and leaves the
                    // previous value unchanged.
                    for (int k=0; k<4; k++) {
                        if (shownColors[colorGroup]==k)
                            leftResult=k+1;
                    }            
                }
                else if (i==1&&j==3)
                { 
                    int colorGroup=0;
                    if (tick%12>=1&&tick%12<=3)
                        colorGroup=0;
                    else if (tick%12>=4&&tick%12<=6)
                        colorGroup=3;
                    else if (tick%12>=7&&tick%12<=9)
                        colorGroup=2;
                    else 
                        colorGroup=1;
                    
                    for (int k=0; k<4; k++) {
                        if (shownColors[colorGroup]==k)
                            rightResult=k+1;
                    }
                }
            }
            
            //pintando el full de ésta ruedita
            if (ringTypes[i]==1) {
                // The ring frame is 6, 5 or 4 for types 1, 2 and 3. Frame 1 is drawn on top of it.
                PzxLoader.paintFrame(GameCanvas2.repairSprite, xs[i], ys[i], 6);
            } else if (ringTypes[i]==2) {
                PzxLoader.paintFrame(GameCanvas2.repairSprite, xs[i], ys[i], 5);    
            } else {
                PzxLoader.paintFrame(GameCanvas2.repairSprite, xs[i], ys[i], 4);
            }
            PzxLoader.paintFrame(GameCanvas2.repairSprite, xs[i], ys[i], 1); //el center
        }        
        if (inTransition) {
            xs[0]-=30;
            ys[0]-=10;
        }
        
        // This is drawn only during the first 12 tick frames, between the centres of rueditas 0 and
        // 1.
        if (tick<12&&GameCanvas.challengeMode!=1&&GameCanvas.mode==2) PzxLoader.paintFrame(GameCanvas2.repairSprite, (xs[0]+xs[1])/2, (ys[0]+ys[1])/2, 3);
    }
    
    public static final void drawCell(int i, int j, int k) {
        switch(k) {
            case 0:
                // Frame = 12 per tick parity, plus 24 per type, plus the cell. For example, type 2,
                // odd tick and j=5 give 12+24+5=41.
                PzxLoader.paintFrame(GameCanvas2.circleSprite, xs[i], ys[i], tick%2*12+24*(ringTypes[i]-1)+j);
                break;
            case 1:
                PzxLoader.paintFrame(GameCanvas2.circleSprite2, xs[i], ys[i], tick%2*12+24*(ringTypes[i]-1)+j);
                break;
            case 2:
                PzxLoader.paintFrame(GameCanvas2.circleSprite3, xs[i], ys[i], tick%2*12+24*(ringTypes[i]-1)+j);
                break;
            case 3:
                PzxLoader.paintFrame(GameCanvas2.circleSprite4, xs[i], ys[i], tick%2*12+24*(ringTypes[i]-1)+j);
                break;
            // Any other value, including the neutral 5, uses the fifth sprite.
            default:
                PzxLoader.paintFrame(GameCanvas2.circleSprite5, xs[i], ys[i], tick%2*12+24*(ringTypes[i]-1)+j);
                break;
        }
    }
        
    public static final void drawIndicator() {
        if (GameCanvas.mode<4&&GameCanvas.mode!=1) {
            PzxLoader.paintFrame(GameCanvas2.repairSprite, 155, 31+ScreenLayout.yRow1-GameCanvas2.repairSprite.images[0].getHeight(), 2);
			
			if (moving) GameCanvas.drawPlayerPose(GameCanvas.playerX, GameCanvas.playerY,0);
			else if (inTransition)
				{
				
				GameCanvas.drawPlayerPose(GameCanvas.playerX, GameCanvas.playerY, 1);
				
				// Clearing this here limits the shifted drawing to a single frame.
				inTransition=false;
				}
				else GameCanvas.drawPlayerAnimation(GameCanvas.playerX, GameCanvas.playerY, 11, 0x60);
        }
    }
	
}
