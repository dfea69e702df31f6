/*
 * Reads a graph from a graph.json file in a root directory and forwards every Graph operation
 * except getRoot to that loaded graph.
 */
package cattura.agents.configuration.model.vos.capture;

import com.obmevan.cattura_agent_commons.vos.CaptureRequest.CaptureSession;
import com.obmevan.share.processor.graph.Graph;

import java.io.File;
import java.util.Optional;
import java.util.Set;

public class GraphFromFilesystem implements Graph<Graph.Node>
{
  private final Graph _delegate;
  private final File _root;

  public GraphFromFilesystem( File file ) throws Exception
  {
    // A file argument means its parent directory becomes the root, so passing dir/a.txt roots at
    // dir; a directory is used as given.
    _root = file.isFile() ? file.getParentFile() : file;
    // The graph is read from the root's graph.json here, at construction.
    _delegate = (Graph) new CaptureSession.Default( CaptureSession.Utils.from( new File( _root, "graph.json" ) ) ).getGraph();
  }

  @Override
  public File getRoot()
  {
    return _root;
  }

  @Override
  public Graph make()
  {
    return _delegate.make();
  }

  @Override
  public Node add( String pluginID )
  {
    return _delegate.add( pluginID );
  }

  @Override
  public Optional node( int nodeID )
  {
    return _delegate.node( nodeID );
  }

  @Override
  public Graph save()
  {
    return _delegate.save();
  }

  @Override
  public Graph copy( File newRoot )
  {
    return _delegate.copy( newRoot );
  }

  @Override
  public Set nodes()
  {
    return _delegate.nodes();
  }
}
