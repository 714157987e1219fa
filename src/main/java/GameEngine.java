/**
 * Engine object the MIDlet creates once per construction. All game state lives in GameCanvas, so
 * it holds nothing of its own.
 */
public class GameEngine
{
}
